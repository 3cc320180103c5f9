/*
 * Stand-in for the RenderScript support library's RSRuntimeException (see DESIGN.md).
 */
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
