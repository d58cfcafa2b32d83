/*
 * Builds an alert dialog whose view is inflated from custom_input_dialog, with a message line, a
 * text field that shows the placeholder as its hint, and a progress bar the caller can reveal
 * while it works. The caller adds the buttons, shows the dialog and reads the entry back through
 * getInputValue.
 */
package dk.velberel.commonmodules.logincomponent;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Alert dialog with a message, one text field and a hidden progress bar; buttons and show() come
 * from AlertDialog.Builder.
 */
public class CustomInputDialog extends AlertDialog.Builder {

    public final EditText inputField;
    public final ProgressBar progressBar;

    public CustomInputDialog(Context context, String title, String message, String placeholder) {
        super(context);
        // It is inflated without a parent because setView below attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_input_dialog, null);
        ((TextView) view.findViewById(R.id.custom_input_dialog_message)).setText(message);
        inputField = view.findViewById(R.id.custom_input_dialog_input);
        inputField.setHint(placeholder);
        progressBar = view.findViewById(R.id.custom_input_dialog_progress);

        setTitle(title);
        setView(view);
    }

    public void setInputType(int inputType) {
        inputField.setInputType(inputType);
    }

    public String getInputValue() {
        // Leading and trailing spaces are dropped, so a field holding only spaces gives an empty
        // string.
        return inputField.getText().toString().trim();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
