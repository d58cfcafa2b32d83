package dk.velberel.commonmodules.logincomponent;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialog with a title and a message; buttons and show() come from AlertDialog.Builder.
 */
public class CustomMessageDialog extends AlertDialog.Builder {

    public CustomMessageDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
    }
}
