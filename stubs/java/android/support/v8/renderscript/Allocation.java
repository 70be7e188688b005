/*
 * Stand-in for the RenderScript support library's Allocation: a bitmap's pixels (ARGB ints) in a
 * plain Java array.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;
    int[] mPixels;

    private Allocation(Type type) {
        mType = type;
        mPixels = new int[type.mWidth * type.mHeight];
    }

    /**
     * This stub ignores the RenderScript context, mipmap control and usage flags, unlike the
     * library, and copies the pixels into a plain Java array.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.mPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(mPixels, 0, mType.mWidth, 0, 0, mType.mWidth, mType.mHeight);
    }

    public void destroy() {
        mPixels = null;
    }
}
