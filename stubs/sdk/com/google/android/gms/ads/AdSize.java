// Stand-in for the Google Mobile Ads SDK's banner sizes in dp (a 320x50, b 320x100, d 728x90, e 300x250, g full width x50).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize a = new AdSize(320, 50);
    public static final AdSize b = new AdSize(320, 100);
    public static final AdSize d = new AdSize(728, 90);
    public static final AdSize e = new AdSize(300, 250);
    public static final AdSize g = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp, -1 for the full width. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
