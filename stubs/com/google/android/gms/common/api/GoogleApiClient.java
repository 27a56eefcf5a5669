// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api): a client with no service behind it.
package com.google.android.gms.common.api;

import android.content.Context;

/** A client for the sign-in stand-in, which needs no Play services connection. */
public class GoogleApiClient {

    private GoogleApiClient() {
    }

    /** There is no service to connect to. */
    public void connect() {
    }

    /**
     * Does nothing, like connect; Play services would release its service connection here.
     */
    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Every API of the stand-ins is usable without being added. */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
