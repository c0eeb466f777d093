/*
 * Defines the two group kinds this screen edits. Each carries the type string written into the
 * bridge's group type field and compared in isRoom, plus a localized label for display.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group;

import android.content.Context;

import systems.qualadex.huelight.R;

public enum GroupType {

    ROOM("Room"),
    LIGHT_GROUP("LightGroup");

    private final String name;

    GroupType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the bridge string if a constant has no resource case.
     */
    public String getName(Context context) {
        String title;
        switch (this) {
            case ROOM:
                title = context.getResources().getString(R.string.hue_group_type_room);    // room
                break;
            case LIGHT_GROUP:
                title = context.getResources().getString(R.string.hue_group_type_light_group);  // group
                break;
            default:
                title = name;
                break;
        }
        return title;
    }

}
