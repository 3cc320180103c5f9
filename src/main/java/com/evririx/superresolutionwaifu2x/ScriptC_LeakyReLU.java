package com.evririx.superresolutionwaifu2x;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the RenderScript script loaded from the raw resource "leakyrelu". The export
 * indices below must match the order of globals and kernels in that script.
 */
public class ScriptC_LeakyReLU extends ScriptC {
    private static final String RESOURCE_NAME = "leakyrelu";
    private static final int EXPORT_VAR_IDX_BIAS = 0;
    public synchronized void set_bias(float v) {
        setVar(EXPORT_VAR_IDX_BIAS, v);
    }

    private static final int EXPORT_FOR_EACH_IDX_LEAKYRELU = 1;
    /**
     * Both cell types must be F32; ain and aout may be the same allocation.
     */
    public void forEach_LeakyReLU(Allocation ain, Allocation aout) {
        if (!ain.getType().getElement().isCompatible(mElementF32)
                || !aout.getType().getElement().isCompatible(mElementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(EXPORT_FOR_EACH_IDX_LEAKYRELU, ain, aout, null, null);
    }

    private Element mElementF32;
    /**
     * Finds the compiled script by resource name in the application's own package.
     */
    public ScriptC_LeakyReLU(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_LeakyReLU(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        mElementF32 = Element.F32(rs);
    }

}
