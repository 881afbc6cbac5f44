// Stand-in for the support library's android.support.v8.renderscript.Element (a renderer).
// Plain stand-in: only passed from an Allocation to a script.
package android.support.v8.renderscript;

/**
 * Carries no data type, unlike the SDK's.
 */
public class Element {
    Element() {
    }
}
