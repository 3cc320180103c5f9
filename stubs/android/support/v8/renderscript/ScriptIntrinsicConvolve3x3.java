/*
 * Stand-in for the RenderScript support library's ScriptIntrinsicConvolve3x3 (see DESIGN.md). The
 * intrinsic is built into RenderScript, so the stand-in computes it itself, for F32 cells:
 * out(x,y) = sum of coefficient[(j+1)*3+(i+1)] * in(x+i, y+j) for i,j in -1..1, coordinates clamped to the edge.
 */
package android.support.v8.renderscript;

public final class ScriptIntrinsicConvolve3x3 extends Script {
    private final float[] mCoefficients = new float[9];
    private Allocation mInput;

    private ScriptIntrinsicConvolve3x3() {
    }

    public static ScriptIntrinsicConvolve3x3 create(RenderScript rs, Element e) {
        if (!e.isCompatible(Element.F32(rs))) {
            throw new RSIllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicConvolve3x3();
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    public void setCoefficients(float[] v) {
        System.arraycopy(v, 0, mCoefficients, 0, 9);
    }

    public void forEach(Allocation aout) {
        int w = mInput.getType().getX();
        int h = mInput.getType().getY();
        float[] in = mInput.readFloats();
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int j = -1; j <= 1; j++) {
                    int row = Math.min(Math.max(y + j, 0), h - 1) * w;
                    for (int i = -1; i <= 1; i++) {
                        sum += mCoefficients[(j + 1) * 3 + (i + 1)] * in[row + Math.min(Math.max(x + i, 0), w - 1)];
                    }
                }
                out[y * w + x] = sum;
            }
        }
        aout.writeFloats(out);
    }
}
