/*
 * Wraps the RenderScript kernel loaded from the raw resource "convertfinal" so Java code can bind
 * its two allocation globals and launch its convert kernel. Each setter pushes an allocation into
 * the script's exported variable slot and keeps a Java-side copy for the matching getter. The
 * launch writes only to an output allocation of four unsigned 8-bit channels, which is
 * type-checked before the kernel runs.
 */
package com.evririx.superresolutionwaifu2x;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_convertFinal extends ScriptC {
    private static final String RESOURCE_NAME = "convertfinal";
    private static final int EXPORT_VAR_IDX_IN_RGB = 0;
    /**
     * Writes slot 0 in the script, then caches the value; synchronized so the script slot and the
     * cached copy are updated together. The getter returns null until this has been called.
     */
    public synchronized void set_inRGB(Allocation v) {
        setVar(EXPORT_VAR_IDX_IN_RGB, v);
        mExportVar_inRGB = v;
    }

    public Allocation get_inRGB() {
        return mExportVar_inRGB;
    }

    public FieldID getFieldID_inRGB() {
        return createFieldID(EXPORT_VAR_IDX_IN_RGB, null);
    }

    private static final int EXPORT_VAR_IDX_IN_YX2 = 1;
    /**
     * Same pattern as set_inRGB, but for slot 1.
     */
    public synchronized void set_inYx2(Allocation v) {
        setVar(EXPORT_VAR_IDX_IN_YX2, v);
        mExportVar_inYx2 = v;
    }

    public Allocation get_inYx2() {
        return mExportVar_inYx2;
    }

    public FieldID getFieldID_inYx2() {
        return createFieldID(EXPORT_VAR_IDX_IN_YX2, null);
    }

    private Allocation mExportVar_inRGB;
    private Allocation mExportVar_inYx2;
    private FieldPacker mAllocationFieldPacker;

    private static final int EXPORT_FOR_EACH_IDX_CONVERT = 1;
    public KernelID getKernelID_convert() {
        return createKernelID(EXPORT_FOR_EACH_IDX_CONVERT, 58, null, null);
    }

    public void forEach_convert(Allocation aout) {
        forEach_convert(aout, null);
    }

    public void forEach_convert(Allocation aout, LaunchOptions sc) {
        // Rejects any output whose element is not four unsigned 8-bit channels, so a wrongly typed
        // allocation fails here rather than inside the kernel.
        if (!aout.getType().getElement().isCompatible(mElementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation is passed, so the launch iterates over aout alone.
        forEach(EXPORT_FOR_EACH_IDX_CONVERT, null, aout, null, sc);
    }

    private Element mElementU8_4;
    private Element mElementAllocation;
    public ScriptC_convertFinal(RenderScript rs) {
        // Looks up the bytecode resource by name at run time in the application's raw resources.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_convertFinal(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Both elements are created once per instance so every launch can type-check without
        // building new elements.
        mElementAllocation = Element.ALLOCATION(rs);
        mElementU8_4 = Element.U8_4(rs);
    }

}
