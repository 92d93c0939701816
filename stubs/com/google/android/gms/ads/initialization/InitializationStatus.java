package com.google.android.gms.ads.initialization;

/** Stand-in for the ads SDK's initialization result. */
public class InitializationStatus {
}
