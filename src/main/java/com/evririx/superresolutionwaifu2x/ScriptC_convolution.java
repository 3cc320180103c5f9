package com.evririx.superresolutionwaifu2x;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the RenderScript script loaded from the raw resource "convolution". The export
 * indices below must match the order of globals and kernels in that script.
 */
public class ScriptC_convolution extends ScriptC {
    private static final String RESOURCE_NAME = "convolution";
    private static final int EXPORT_VAR_IDX_INPUT = 0;
    public synchronized void set_input(Allocation v) {
        setVar(EXPORT_VAR_IDX_INPUT, v);
    }

    private static final int EXPORT_VAR_IDX_WIDTH = 1;
    public synchronized void set_width(int v) {
        setVar(EXPORT_VAR_IDX_WIDTH, v);
    }

    private static final int EXPORT_VAR_IDX_HEIGHT = 2;
    public synchronized void set_height(int v) {
        setVar(EXPORT_VAR_IDX_HEIGHT, v);
    }

    private static final int EXPORT_VAR_IDX_COEFFS = 3;
    /**
     * Packs the nine coefficients of the float[9] global.
     */
    public synchronized void set_coeffs(float[] v) {
        FieldPacker fp = new FieldPacker(9 * 4);
        for (int ct1 = 0; ct1 < 9; ct1++) {
            fp.addF32(v[ct1]);
        }
        setVar(EXPORT_VAR_IDX_COEFFS, fp);
    }

    private static final int EXPORT_FOR_EACH_IDX_ROOT = 0;
    /**
     * The output cell type must be F32. The kernel runs over aout's dimensions.
     */
    public void forEach_root(Allocation aout) {
        if (!aout.getType().getElement().isCompatible(mElementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(EXPORT_FOR_EACH_IDX_ROOT, null, aout, null, null);
    }

    private Element mElementF32;
    /**
     * Finds the compiled script by resource name in the application's own package.
     */
    public ScriptC_convolution(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_convolution(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        mElementF32 = Element.F32(rs);
    }

}
