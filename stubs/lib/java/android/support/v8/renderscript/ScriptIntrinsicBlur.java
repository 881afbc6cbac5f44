// Stand-in for the support library's android.support.v8.renderscript.ScriptIntrinsicBlur (a renderer).
// Plain stand-in: no blur; forEach copies the input's pixels to the output.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation mInput = null;
    private float mRadius = 5.0f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript aRs, Element aElement) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float aRadius) {
        // Unchecked, though the SDK rejects radii outside (0, 25].
        mRadius = aRadius;
    }

    public void setInput(Allocation aInput) {
        mInput = aInput;
    }

    public void forEach(Allocation aOutput) {
        if (mInput != aOutput) {
            System.arraycopy(mInput.mPixels, 0, aOutput.mPixels, 0, Math.min(mInput.mPixels.length, aOutput.mPixels.length));
        }
    }
}
