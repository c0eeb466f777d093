/*
 * Holds the fixed set of room classes offered when creating a group, the fallback class, and the
 * mapping from each class to a localized display name. RoomAdapter takes its grid contents from
 * getGroupClasses and its labels from getName. The two must list the same classes for every cell
 * to get its own label instead of the generic "other" one.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group.chooseRoom;

import android.content.Context;
import android.support.annotation.NonNull;

import com.philips.lighting.model.PHGroup;

import java.util.LinkedList;

import systems.qualadex.huelight.R;

public class RoomManager {
    /**
     * Builds a new list of 19 classes on every call, so a caller can change its copy without
     * affecting anyone else. The order of the adds is the order of the cells in the room grid. A
     * class added here but missing from getName is shown with the "other" label.
     */
    public static LinkedList<PHGroup.PHGroupClass> getGroupClasses(){
        LinkedList<PHGroup.PHGroupClass> rooms = new LinkedList<>();
        rooms.add(PHGroup.PHGroupClass.CLASS_BATHROOM);
        rooms.add(PHGroup.PHGroupClass.CLASS_BEDROOM);
        rooms.add(PHGroup.PHGroupClass.CLASS_CARPORT);
        rooms.add(PHGroup.PHGroupClass.CLASS_DINING);
        rooms.add(PHGroup.PHGroupClass.CLASS_DRIVEWAY);
        rooms.add(PHGroup.PHGroupClass.CLASS_FRONT_DOOR);
        rooms.add(PHGroup.PHGroupClass.CLASS_GARAGE);
        rooms.add(PHGroup.PHGroupClass.CLASS_GARDEN);
        rooms.add(PHGroup.PHGroupClass.CLASS_GYM);
        rooms.add(PHGroup.PHGroupClass.CLASS_HALLWAY);
        rooms.add(PHGroup.PHGroupClass.CLASS_KIDS_BEDROOM);
        rooms.add(PHGroup.PHGroupClass.CLASS_KITCHEN);
        rooms.add(PHGroup.PHGroupClass.CLASS_LIVING_ROOM);
        rooms.add(PHGroup.PHGroupClass.CLASS_NURSERY);
        rooms.add(PHGroup.PHGroupClass.CLASS_OFFICE);
        rooms.add(PHGroup.PHGroupClass.CLASS_OTHER);
        rooms.add(PHGroup.PHGroupClass.CLASS_RECREATION);
        rooms.add(PHGroup.PHGroupClass.CLASS_TERRACE);
        rooms.add(PHGroup.PHGroupClass.CLASS_TOILET);
        return rooms;
    }

    /**
     * CLASS_OTHER is also one of the classes in getGroupClasses, and its string is the label that
     * getName falls back to.
     */
    public static PHGroup.PHGroupClass getDefaultGroupClass() {
        return PHGroup.PHGroupClass.CLASS_OTHER;
    }

    /**
     * Takes a PHGroupClass and creates a string out of it so that it can be displayed in the UI
     *
     * @param phGroupClass a PHGroupClass that represents a room class
     * @return A string with the name of the room
     */
    @NonNull
    public static String getName(final Context context,
                                 final PHGroup.PHGroupClass phGroupClass) {
        // Each case reads one string resource through the given context, so the result follows the
        // device's current locale; the context must be non-null.
        String className;

        // Switching on a null phGroupClass throws NullPointerException, so callers must pass a
        // value. Example: CLASS_KITCHEN picks R.string.hue_group_class_kitchen.
        switch (phGroupClass) {
            case CLASS_BATHROOM:
                className =
                        context.getResources().getString(R.string.hue_group_class_bathroom);
                break;
            case CLASS_BEDROOM:
                className =
                        context.getResources().getString(R.string.hue_group_class_bedroom);
                break;
            case CLASS_CARPORT:
                className =
                        context.getResources().getString(R.string.hue_group_class_carport);
                break;
            case CLASS_DINING:
                className =
                        context.getResources().getString(R.string.hue_group_class_dining);
                break;
            case CLASS_DRIVEWAY:
                className =
                        context.getResources().getString(R.string.hue_group_class_driveway);
                break;
            case CLASS_FRONT_DOOR:
                className =
                        context.getResources().getString(R.string.hue_group_class_front_door);
                break;
            case CLASS_GARAGE:
                className =
                        context.getResources().getString(R.string.hue_group_class_garage);
                break;
            case CLASS_GARDEN:
                className =
                        context.getResources().getString(R.string.hue_group_class_garden);
                break;
            case CLASS_GYM:
                className =
                        context.getResources().getString(R.string.hue_group_class_gym);
                break;
            case CLASS_HALLWAY:
                className =
                        context.getResources().getString(R.string.hue_group_class_hallway);
                break;
            case CLASS_KIDS_BEDROOM:
                className =
                        context.getResources().getString(R.string.hue_group_class_kids_bedroom);
                break;
            case CLASS_KITCHEN:
                className =
                        context.getResources().getString(R.string.hue_group_class_kitchen);
                break;
            case CLASS_LIVING_ROOM:
                className =
                        context.getResources().getString(R.string.hue_group_class_living_room);
                break;
            case CLASS_NURSERY:
                className =
                        context.getResources().getString(R.string.hue_group_class_nursery);
                break;
            case CLASS_OFFICE:
                className =
                        context.getResources().getString(R.string.hue_group_class_office);
                break;
            // CLASS_OTHER has its own case with the same string as the default branch, so the
            // default class and unlisted classes look identical in the UI.
            case CLASS_OTHER:
                className =
                        context.getResources().getString(R.string.hue_group_class_other);
                break;
            case CLASS_RECREATION:
                className =
                        context.getResources().getString(R.string.hue_group_class_recreation);
                break;
            case CLASS_TERRACE:
                className =
                        context.getResources().getString(R.string.hue_group_class_terrace);
                break;
            case CLASS_TOILET:
                className =
                        context.getResources().getString(R.string.hue_group_class_toilet);
                break;
            // Any PHGroupClass constant without its own case, such as one outside the 19 offered
            // by getGroupClasses, is labelled with the "other" string. This keeps the NonNull
            // return promise.
            default:
                className =
                        context.getResources().getString(R.string.hue_group_class_other);
        }

        return className;
    }
}
