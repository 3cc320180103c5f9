/*
 * Stand-in for the RenderScript support library's FieldPacker (see DESIGN.md): packs values in native
 * byte order for ScriptC.setVar.
 */
package android.support.v8.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {
    private final ByteBuffer mData;

    public FieldPacker(int len) {
        mData = ByteBuffer.allocate(len).order(ByteOrder.nativeOrder());
    }

    public void addF32(float v) {
        mData.putFloat(v);
    }

    byte[] getData() {
        return mData.array();
    }
}
