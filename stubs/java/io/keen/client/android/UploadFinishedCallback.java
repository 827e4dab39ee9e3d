// Stand-in for the legacy Keen IO Android client's upload callback.
package io.keen.client.android;

public interface UploadFinishedCallback {

    void callback();
}
