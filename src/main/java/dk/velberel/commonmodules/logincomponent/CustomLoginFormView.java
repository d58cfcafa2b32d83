package dk.velberel.commonmodules.logincomponent;

import android.content.Context;
import android.util.AttributeSet;

import eightbitlab.com.blurview.BlurView;

/**
 * The login form panel of login_component_main, blurred over the screen behind it.
 */
public class CustomLoginFormView extends BlurView {

    public CustomLoginFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
