/*
 * Common contract for light and group models: a global id, icon, name, selection flag, JSON form
 * and bridge MAC.
 */
package systems.qualadex.huelight.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;

public interface ILGSModel {
    String getGlobalUniqueId();

    String getIconString();

    String getName();

    boolean isSelected();

    Drawable getIcon(Context context);

    JsonElement toJson();

    String getBridgeMac();

}
