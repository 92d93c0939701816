package com.google.android.gms.ads;

/** Stand-in for an ad request of the ads SDK; it carries nothing. */
public class AdRequest {
    /** No ad could be had: the stand-in has no network. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
