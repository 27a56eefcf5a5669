// Stand-in for AdMob's AdRequest (com.google.android.gms.ads): a request for an ad.
package com.google.android.gms.ads;

/** A request for an ad; the stand-in asks for nothing in particular. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
