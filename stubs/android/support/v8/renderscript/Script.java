/*
 * Stand-in for the RenderScript support library's Script (see DESIGN.md): the base of ScriptC and the
 * intrinsics, with the handles that generated bindings ask for.
 */
package android.support.v8.renderscript;

public class Script {
    public static final class KernelID {
        private KernelID() {
        }
    }

    public static final class FieldID {
        private FieldID() {
        }
    }

    public static final class LaunchOptions {
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID();
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID();
    }
}
