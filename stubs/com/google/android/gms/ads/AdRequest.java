// Stand-in for Google's Mobile Ads SDK, which is not served here; no ad service is rebuilt.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
