// Stand-in for the support library's android.support.v8.renderscript.Allocation (a renderer).
// Plain stand-in: a copy of a bitmap's pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    private final Element mElement = new Element();
    final int mWidth;
    final int mHeight;
    final int[] mPixels;

    private Allocation(int aWidth, int aHeight) {
        mWidth = aWidth;
        mHeight = aHeight;
        mPixels = new int[aWidth * aHeight];
    }

    public static Allocation createFromBitmap(RenderScript aRs, Bitmap aBitmap) {
        Allocation alloc = new Allocation(aBitmap.getWidth(), aBitmap.getHeight());
        aBitmap.getPixels(alloc.mPixels, 0, alloc.mWidth, 0, 0, alloc.mWidth, alloc.mHeight);
        return alloc;
    }

    /**
     * A fixed placeholder, unlike the library, whose element matches the bitmap's pixel format.
     */
    public Element getElement() {
        return mElement;
    }

    public void copyTo(Bitmap aBitmap) {
        aBitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }
}
