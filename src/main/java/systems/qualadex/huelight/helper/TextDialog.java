package systems.qualadex.huelight.helper;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Dialog builder with a text field. The message is put into the field, so the user can edit it.
 */
public class TextDialog extends AlertDialog.Builder {

    private final EditText editText;

    public TextDialog(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        setView(editText);
    }

    /**
     * Prefills the text field instead of showing a message.
     */
    @Override
    public TextDialog setMessage(CharSequence message) {
        editText.setText(message);
        editText.setSelection(editText.getText().length());
        return this;
    }

    /**
     * @return the text in the field
     */
    public String getText() {
        return editText.getText().toString();
    }
}
