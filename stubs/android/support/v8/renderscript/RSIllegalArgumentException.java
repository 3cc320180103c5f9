/*
 * Stand-in for the RenderScript support library's RSIllegalArgumentException (see DESIGN.md).
 */
package android.support.v8.renderscript;

public class RSIllegalArgumentException extends RSRuntimeException {
    public RSIllegalArgumentException(String string) {
        super(string);
    }
}
