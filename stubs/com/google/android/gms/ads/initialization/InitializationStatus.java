// Stand-in for the Google Mobile Ads SDK: serves no ads.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
