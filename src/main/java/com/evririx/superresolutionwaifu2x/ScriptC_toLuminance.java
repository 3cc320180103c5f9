/*
 * Feeds the "toluminance" script its source allocation, size and offsets through exported globals,
 * then fills an F32 output with one of two kernels that read those same globals. Both launches
 * pass no input allocation, so set_input, set_width, set_height, set_offsetx and set_offsety must
 * be called first. The globals live in this instance's own copy of the script library, and nothing
 * on the Java side resets them between launches.
 */
package com.evririx.superresolutionwaifu2x;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the RenderScript script loaded from the raw resource "toluminance". The export
 * indices below must match the order of globals and kernels in that script.
 */
public class ScriptC_toLuminance extends ScriptC {
    private static final String RESOURCE_NAME = "toluminance";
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

    private static final int EXPORT_VAR_IDX_OFFSETX = 3;
    public synchronized void set_offsetx(int v) {
        setVar(EXPORT_VAR_IDX_OFFSETX, v);
    }

    private static final int EXPORT_VAR_IDX_OFFSETY = 4;
    public synchronized void set_offsety(int v) {
        setVar(EXPORT_VAR_IDX_OFFSETY, v);
    }

    private static final int EXPORT_FOR_EACH_IDX_TOYWITHPAD7 = 1;
    /**
     * The output cell type must be F32. The kernel runs over aout's dimensions.
     */
    public void forEach_toYwithPad7(Allocation aout) {
        if (!aout.getType().getElement().isCompatible(mElementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(EXPORT_FOR_EACH_IDX_TOYWITHPAD7, null, aout, null, null);
    }

    /**
     * Slot 2 runs rs_expand_2; it reads the same globals as slot 1, so switching between the two
     * kernels needs no re-setting.
     */
    private static final int EXPORT_FOR_EACH_IDX_TOYWITHPAD7DENOISE = 2;
    public void forEach_toYwithPad7denoise(Allocation aout) {
        // Same check as forEach_toYwithPad7: the element must match F32 in both kind and four-byte
        // size, or nothing is launched.
        if (!aout.getType().getElement().isCompatible(mElementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(EXPORT_FOR_EACH_IDX_TOYWITHPAD7DENOISE, null, aout, null, null);
    }

    private Element mElementF32;
    /**
     * Looks up the raw resource named toluminance in the app's package; getIdentifier returns 0
     * when no such resource exists.
     */
    public ScriptC_toLuminance(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_toLuminance(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        mElementF32 = Element.F32(rs);
    }

}
