// Stand-in for the Facebook Audience Network SDK's banner sizes (c: 50, d: 90, e: 250 dp high).
package com.facebook.ads;

public class AdSize {
    public static final AdSize c = new AdSize(50);
    public static final AdSize d = new AdSize(90);
    public static final AdSize e = new AdSize(250);

    private final int height;

    public AdSize(int height) {
        this.height = height;
    }

    /** Height in dp; a banner takes the full width. */
    public int getHeight() {
        return height;
    }
}
