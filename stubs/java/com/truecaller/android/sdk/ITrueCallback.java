// Stand-in for TrueCaller's sign-in callback (the SDK's own spelling of "onSucces" kept).
package com.truecaller.android.sdk;

public interface ITrueCallback {

    void onSuccesProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);
}
