// Stand-in for AdMob's AdListener (com.google.android.gms.ads): hears how an ad load went.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when no ad could be loaded. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
