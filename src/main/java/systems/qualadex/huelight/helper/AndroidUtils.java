/*
 * Static user-interface helpers for showing the soft keyboard for a text field and for tinting a
 * menu item's icon.
 */
package systems.qualadex.huelight.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import systems.qualadex.huelight.R;

public class AndroidUtils {

    public static void showKeyboard(Context context, EditText editText) {
        // A null context or a missing input service makes the call do nothing.
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void setMenuIconColorWhite(Context context, MenuItem item) {
        int white = ContextCompat.getColor(context, R.color.colorImageBright);
        setMenuIconColor(context, item, white);
    }

    public static void setMenuIconColor(Context context, MenuItem item, int color) {
        // Wrapping lets the compat tint work across platform versions; the wrapped drawable is
        // then set back as the item's icon.
        Drawable addDrawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(addDrawable, color);
        item.setIcon(addDrawable);
    }
}
