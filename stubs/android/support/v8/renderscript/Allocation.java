/*
 * Stand-in for the RenderScript support library's Allocation (see DESIGN.md): cells in native memory,
 * zeroed on creation, and the header (data pointer, dimX, dimY, bytes per cell) that kernels receive
 * as an rs_allocation.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import com.sun.jna.Memory;
import com.sun.jna.Native;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;
    private final Memory mData;
    final Memory mHeader;

    private Allocation(Type type) {
        mType = type;
        int bytes = type.getElement().mBytes;
        mData = new Memory((long) type.getX() * type.getY() * bytes);
        mData.clear();
        mHeader = new Memory(Native.POINTER_SIZE + 12);
        mHeader.setPointer(0, mData);
        mHeader.setInt(Native.POINTER_SIZE, type.getX());
        mHeader.setInt(Native.POINTER_SIZE + 4, type.getY());
        mHeader.setInt(Native.POINTER_SIZE + 8, bytes);
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    /** Stores the bitmap's pixels as R, G, B, A bytes. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] cells = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            cells[i * 4] = (byte) (p >> 16);
            cells[i * 4 + 1] = (byte) (p >> 8);
            cells[i * 4 + 2] = (byte) p;
            cells[i * 4 + 3] = (byte) (p >>> 24);
        }
        Allocation a = new Allocation(new Type(Element.RGBA_8888(rs), w, h));
        a.mData.write(0, cells, 0, cells.length);
        return a;
    }

    public Type getType() {
        return mType;
    }

    /** Copies a w x h rectangle of cells from data at (dataXoff, dataYoff) to this at (xoff, yoff). */
    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, Allocation data, int dataXoff, int dataYoff) {
        // Offsets and sizes go unchecked here, unlike the library, which throws
        // RSIllegalArgumentException for a negative or out-of-range region.
        int bytes = mType.getElement().mBytes;
        byte[] row = new byte[w * bytes];
        for (int y = 0; y < h; y++) {
            data.mData.read(((long) (dataYoff + y) * data.mType.getX() + dataXoff) * bytes, row, 0, row.length);
            mData.write(((long) (yoff + y) * mType.getX() + xoff) * bytes, row, 0, row.length);
        }
    }

    /**
     * This stub copies without first checking that the bitmap's size matches the allocation,
     * unlike the library, which throws when it does not.
     */
    public void copyTo(Bitmap b) {
        int w = mType.getX();
        int h = mType.getY();
        byte[] cells = new byte[w * h * 4];
        mData.read(0, cells, 0, cells.length);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (cells[i * 4 + 3] & 0xFF) << 24 | (cells[i * 4] & 0xFF) << 16
                    | (cells[i * 4 + 1] & 0xFF) << 8 | (cells[i * 4 + 2] & 0xFF);
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    float[] readFloats() {
        return mData.getFloatArray(0, mType.getX() * mType.getY());
    }

    void writeFloats(float[] values) {
        mData.write(0, values, 0, values.length);
    }

    public void destroy() {
        mData.close();
    }
}
