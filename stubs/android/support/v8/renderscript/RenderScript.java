/*
 * Stand-in for the RenderScript support library, which no registry here serves: the context of a small
 * CPU runtime (see DESIGN.md). Only the members that the project calls.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mApplicationContext;
    private RSErrorHandler mErrorHandler;

    /** Told of errors that the runtime reports asynchronously; the CPU runtime reports its errors as exceptions. */
    public static class RSErrorHandler implements Runnable {
        public void run() {
        }
    }

    private RenderScript(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public void setErrorHandler(RSErrorHandler handler) {
        mErrorHandler = handler;
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }
}
