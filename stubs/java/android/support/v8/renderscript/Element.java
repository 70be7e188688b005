/*
 * Stand-in for the RenderScript support library's Element: the kind of one cell of an
 * Allocation. Only U8_4, a 32-bit ARGB pixel, is used.
 */
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
