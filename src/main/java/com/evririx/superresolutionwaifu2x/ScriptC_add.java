package com.evririx.superresolutionwaifu2x;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the RenderScript script loaded from the raw resource "add". The script has no
 * globals; its root kernel adds ain to aout.
 */
public class ScriptC_add extends ScriptC {
    private static final String RESOURCE_NAME = "add";
    private static final int EXPORT_FOR_EACH_IDX_ROOT = 0;
    /**
     * Both cell types must be F32.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        if (!ain.getType().getElement().isCompatible(mElementF32)
                || !aout.getType().getElement().isCompatible(mElementF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }
        forEach(EXPORT_FOR_EACH_IDX_ROOT, ain, aout, null, null);
    }

    private Element mElementF32;
    /**
     * Finds the compiled script by resource name in the application's own package.
     */
    public ScriptC_add(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_add(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        mElementF32 = Element.F32(rs);
    }

}
