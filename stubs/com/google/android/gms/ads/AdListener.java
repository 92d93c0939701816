package com.google.android.gms.ads;

/** Stand-in for the ads SDK's listener: told when no ad could be loaded. */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
