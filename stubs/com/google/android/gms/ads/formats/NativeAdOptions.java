package com.google.android.gms.ads.formats;

/** Stand-in for the ads SDK's native ad options; it keeps nothing. */
public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
