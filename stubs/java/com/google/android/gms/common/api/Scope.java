// Stand-in for a Play services OAuth scope. The stand-in's clients ask for no consent, so scopes
// change nothing.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
