/*
 * Stand-in for the RenderScript support library's Type: an Allocation's size.
 */
package android.support.v8.renderscript;

public class Type {
    final int mWidth;
    final int mHeight;

    Type(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
