// Stand-in for the Facebook Audience Network SDK's banner sizes (50, 90 and 250 dp high).
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    private final int height;

    /**
     * Only a height is kept, where the SDK's AdSize also has a width.
     */
    public AdSize(int height) {
        this.height = height;
    }

    /** Height in dp; a banner takes the full width. */
    public int getHeight() {
        return height;
    }
}
