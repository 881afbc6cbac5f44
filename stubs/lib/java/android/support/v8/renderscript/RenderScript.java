// Stand-in for the support library's android.support.v8.renderscript.RenderScript (a renderer).
// Plain stand-in: a context object, nothing runs on a GPU.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context aContext) {
        return new RenderScript();
    }

    /**
     * Frees nothing; there is no context.
     */
    public void destroy() {
    }
}
