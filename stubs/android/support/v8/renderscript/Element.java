/*
 * Stand-in for the RenderScript support library's Element (see DESIGN.md): the kind and size of one cell.
 */
package android.support.v8.renderscript;

import com.sun.jna.Native;

public class Element {
    final String mKind;
    final int mBytes;

    private Element(String kind, int bytes) {
        mKind = kind;
        mBytes = bytes;
    }

    public static Element F32(RenderScript rs) {
        return new Element("F32", 4);
    }

    /** Four unsigned bytes; RGBA_8888 holds the same cells, so the two are compatible. */
    public static Element U8_4(RenderScript rs) {
        return new Element("U8_4", 4);
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element("U8_4", 4);
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("ALLOCATION", Native.POINTER_SIZE);
    }

    public boolean isCompatible(Element e) {
        return mKind.equals(e.mKind) && mBytes == e.mBytes;
    }
}
