// Stand-in for Google Mobile Ads' AdSize: a banner size in dp; only MEDIUM_RECTANGLE (300x250 dp)
// is used by the app.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
