// Stand-in for the ad service's start-up status: it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
