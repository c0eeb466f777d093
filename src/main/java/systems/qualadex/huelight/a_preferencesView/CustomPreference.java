/*
 * Preference row whose left icon frame and right widget frame act as separate click targets. The
 * setters store a drawable or widget layout together with a listener. onBindViewHolder attaches
 * the stored listeners to the frames each time the row is bound, so a listener set after binding
 * takes effect only on the next bind.
 */
package systems.qualadex.huelight.a_preferencesView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;

import systems.qualadex.huelight.R;

public class CustomPreference extends Preference {
    private View.OnClickListener onIconLeftClickListener = null;
    private View.OnClickListener onIconRightClickListener = null;
    private View leftView;
    private View rightView;

    public CustomPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // R.id.icon_frame is looked up through the holder and android.R.id.widget_frame through
        // itemView; a null listener leaves a frame clickable but with no action.
        leftView = holder.findViewById(R.id.icon_frame);
        leftView.setClickable(true);
        leftView.setOnClickListener(onIconLeftClickListener);
        rightView = holder.itemView.findViewById(android.R.id.widget_frame);
        rightView.setClickable(true);
        rightView.setOnClickListener(onIconRightClickListener);
    }

    public void setIconLeft(final Drawable iconLeft, View.OnClickListener onIconLeftClickListener) {
        if (iconLeft == null) {
            setIcon(null);
        }
        setIcon(iconLeft);
        this.onIconLeftClickListener = onIconLeftClickListener;
    }

    public void setIconRight(
            final int widgetLayoutResId,
            View.OnClickListener onIconRightClickListener) {
        this.setWidgetLayoutResource(widgetLayoutResId);
        this.onIconRightClickListener = onIconRightClickListener;
    }
}
