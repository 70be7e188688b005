/*
 * Stand-in for the RenderScript support library's ScriptIntrinsicBlur: a Gaussian blur of ARGB
 * pixels, done in Java. The kernel reaches radius pixels each way with a sigma of radius / 3,
 * applied across rows and then down columns; edge pixels repeat outwards.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float mRadius;
    private Allocation mInput;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /**
     * Writes the blurred input into output, which has the input's size.
     */
    public void forEach(Allocation output) {
        int width = mInput.getType().mWidth;
        int height = mInput.getType().mHeight;
        int reach = (int) Math.ceil(mRadius);
        float[] kernel = new float[2 * reach + 1];
        double sigma = Math.max(mRadius / 3.0, 0.5);
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++)
            kernel[i] /= sum;

        int[] rows = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rows[y * width + x] = blurred(mInput.mPixels, kernel, y * width, 1, width, x);
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++)
                output.mPixels[y * width + x] = blurred(rows, kernel, x, width, height, y);
        }
    }

    /**
     * The kernel applied at index at of the line of count pixels that starts at start with the
     * given step, each of the four channels apart.
     */
    private static int blurred(int[] pixels, float[] kernel, int start, int step, int count, int at) {
        int reach = kernel.length / 2;
        float a = 0, r = 0, g = 0, b = 0;
        for (int k = -reach; k <= reach; k++) {
            int pixel = pixels[start + step * Math.min(Math.max(at + k, 0), count - 1)];
            float weight = kernel[k + reach];
            a += weight * (pixel >>> 24);
            r += weight * ((pixel >> 16) & 0xff);
            g += weight * ((pixel >> 8) & 0xff);
            b += weight * (pixel & 0xff);
        }
        return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
    }

    public void destroy() {
        mInput = null;
    }
}
