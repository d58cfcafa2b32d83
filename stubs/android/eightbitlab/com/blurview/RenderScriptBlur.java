/*
 * Stand-in for the BlurView library (no registry serves it); blurring is a renderer's work, so
 * this stand-in blurs nothing.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }
}
