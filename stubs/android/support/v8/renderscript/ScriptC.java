/*
 * Stand-in for the RenderScript support library's ScriptC (see DESIGN.md): runs the project's own kernels.
 * The raw resource named after the script is a shared library that stubs/rs/rsc made from its .rs file;
 * it is loaded with JNA, rs_vars gives the address of each exported global, and rs_expand_N runs kernel
 * slot N over every cell of the output.
 */
package android.support.v8.renderscript;

import android.content.res.Resources;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ScriptC extends Script {
    private final NativeLibrary mLibrary;
    private final Pointer mVars;

    /** Each script gets its own copy of the library, and so its own globals. */
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        try (InputStream in = resources.openRawResource(resourceID)) {
            File file = File.createTempFile("script", ".so");
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mLibrary = NativeLibrary.getInstance(file.getAbsolutePath());
        } catch (IOException e) {
            throw new RSRuntimeException("Unable to open resource: " + e);
        }
        mVars = mLibrary.getGlobalVariableAddress("rs_vars");
    }

    private Pointer var(int index) {
        return mVars.getPointer((long) index * Native.POINTER_SIZE);
    }

    protected void setVar(int index, int v) {
        var(index).setInt(0, v);
    }

    protected void setVar(int index, float v) {
        var(index).setFloat(0, v);
    }

    protected void setVar(int index, Allocation v) {
        var(index).setPointer(0, v == null ? null : v.mHeader);
    }

    protected void setVar(int index, FieldPacker v) {
        byte[] data = v.getData();
        var(index).write(0, data, 0, data.length);
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
        mLibrary.getFunction("rs_expand_" + slot).invokeVoid(new Object[] {ain == null ? null : ain.mHeader, aout.mHeader});
    }
}
