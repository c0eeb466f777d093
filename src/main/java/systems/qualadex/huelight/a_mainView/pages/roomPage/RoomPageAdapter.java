/*
 * Backs the room page's list of Hue groups, showing each as a row with a colored circle, an icon
 * and a name. The group list is a static field shared by every instance. updateRooms replaces it
 * on the UI thread after carrying selection over by unique ID and applying the saved room order.
 * Tapping a row toggles selection, and tapping the icon toggles the group on or off. After either
 * tap, if exactly one group is selected, its last known color is broadcast through the fragment.
 * updateColor sends picker colors to the selected groups, at most one direct update per 350 ms,
 * with only changed components set.
 */
package systems.qualadex.huelight.a_mainView.pages.roomPage;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.HueColor;
import systems.qualadex.huelight.R;
import systems.qualadex.huelight.helper.SharedPrefOrderHelper;
import systems.qualadex.huelight.helper.SharedPreferencesHelper;
import systems.qualadex.huelight.models.GroupModel;

public class RoomPageAdapter extends RecyclerView.Adapter<RoomPageAdapter.LightViewHolder> {



    /**
     * Static, so every adapter instance reads the same list and it outlives the fragment; it is
     * replaced only inside updateRooms' UI-thread runnable.
     */
    private static List<GroupModel> groups = new LinkedList<>();


    private final LayoutInflater inflater;

    private final RoomPageFragment roomPageFragment;

    private final Context context;
    /**
     * Read in the constructor and in updatePreferenceValues; consulted when a row tap selects a
     * group.
     */
    private boolean turnOnWhenSelected;

    /**
     * Selection restored from saved state; kept until some incoming room matches a selected entry,
     * then dropped.
     */
    private ArrayList<GroupModel> cachedGroups = null;
    /**
     * Starts at construction time, so a color arriving within 350 ms of creation takes the delayed
     * path.
     */
    private long lastUpdate = System.currentTimeMillis();
    /**
     * Bound to the looper of the thread that creates the adapter; holds at most one pending color
     * update.
     */
    private final Handler colorHandler = new Handler();
    /**
     * The color last sent; components equal to it are left out of the next light state.
     */
    private HueColor formerColor = new HueColor();

    RoomPageAdapter(RoomPageFragment roomPageFragment, ArrayList<GroupModel> lastKnownSelectedGroups) {
        super();
        if(lastKnownSelectedGroups != null) {
            this.cachedGroups = lastKnownSelectedGroups;
        }
        this.roomPageFragment = roomPageFragment;
        // Inflates rows with the application context rather than the fragment's.
        this.inflater = LayoutInflater.from(roomPageFragment.getContext().getApplicationContext());
        this.context = roomPageFragment.getContext();

        this.updatePreferenceValues(this.context);
    }

    /**
     * Returns the shared static list itself, so changes to it affect every instance.
     */
    public List<GroupModel> getGroups() {
        return RoomPageAdapter.groups;
    }

    @NonNull
    @Override
    public LightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.row_light, parent, false);
        return new LightViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull LightViewHolder holder, int position) {
        GroupModel currentGroup = RoomPageAdapter.groups.get(position);
        holder.getName().setText(currentGroup.getName());
        holder.getImage().setImageDrawable(currentGroup.getIcon(this.roomPageFragment.getContext()));

        this.setColorsOfHolder(currentGroup, holder);
    }

    /**
     * For example, with three groups and only index 1 selected, index 1's color is broadcast; with
     * none or two selected, nothing is sent.
     */
    private void broadcastColorIfOneSelected() {
        int selectedGroups = 0;
        int selectedGroupPosition = -1;
        for(int i = 0; i < this.groups.size();  i++) {
            if(this.groups.get(i).isSelected()) {
                selectedGroups++;
                selectedGroupPosition =  i;
            }
        }
        if(selectedGroups == 1) {
            HueColor color =this.groups.get(selectedGroupPosition).getLastKnownHueColor();
            this.roomPageFragment.broadcastMainColor(color);
        }
    }

    private void setColorsOfHolder(GroupModel currentGroup, LightViewHolder holder) {
        //alter image
        GradientDrawable colorCyclePic = (GradientDrawable) ContextCompat.getDrawable(this.roomPageFragment.getContext(), R.drawable.color_circle_pic).mutate();
        GradientDrawable rectangleBorder = new GradientDrawable();

        // Transparent row background; only a selected row gets a visible border.
        rectangleBorder.setColor(ContextCompat.getColor(this.roomPageFragment.getContext(), R.color.colorTransparent));

        HueColor lightColor = currentGroup.getLastKnownHueColor();
        // Brightness is forced to 254 so the circle shows the hue at full brightness whatever the
        // group's actual level.
        lightColor.setNormalBrightness(254f);
        int strokeWidthInDP = 1;
        // Converts 1 dp to pixels; at density 2.0 this is 2 px, and the int cast truncates, so
        // 0.75 gives 0.
        int strokeWidthInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthInDP, this.roomPageFragment.getResources().getDisplayMetrics());

        // An on group fills the circle with its color and tints the icon dark; an off group keeps
        // the drawable's own fill and tints it bright.
        if(currentGroup.isOn()) {
            colorCyclePic.setColor(lightColor.getIntColor());
            holder.getImageLayout().setBackground(colorCyclePic);

            holder.getImage().setColorFilter(ContextCompat.getColor(this.roomPageFragment.getContext(), R.color.colorImageDark));
        } else {
            holder.getImageLayout().setBackground(colorCyclePic);
            holder.getImage().setColorFilter(ContextCompat.getColor(roomPageFragment.getContext(), R.color.colorImageBright));
        }
        // A selected row is outlined in the group's color.
        if(currentGroup.isSelected()) {
            rectangleBorder.setStroke(strokeWidthInPX, lightColor.getIntColor());
        }
        int strokeColor = ContextCompat.getColor(this.roomPageFragment.getContext(), R.color.colorAccent);
        colorCyclePic.setStroke(strokeWidthInPX, strokeColor);
        // Alpha is reset to fully opaque on every bind.
        colorCyclePic.setAlpha(255);
        holder.getImage().setImageAlpha(255);
        holder.getName().setAlpha(1);
        holder.itemView.setBackground(rectangleBorder);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void updateColor(HueColor color) {
        // Example: a color at t=0 is applied at once; one at t=100 is scheduled for t=450; one at
        // t=200 cancels that and is scheduled for t=550, so only the latest color is sent.
        if(this.lastUpdate + 350 < System.currentTimeMillis()) { //at most one direct update every 350ms
            this.lastUpdate = System.currentTimeMillis();
            this.updateColorOfAllGroups(color);
        } else {
            // A null token removes every pending callback and message on this handler.
            this.colorHandler.removeCallbacksAndMessages(null); // this removes the old handler(Runnable)
            Runnable workRunnable = () -> {
                this.lastUpdate = System.currentTimeMillis();
                this.updateColorOfAllGroups(color);
            };
            this.colorHandler.postDelayed(workRunnable, 350);
        }

    }

    private void updateColorOfAllGroups(HueColor color) {
        for(GroupModel group: this.getGroups()) {
            if(group.isSelected()) {
                // Every selected group gets a state that is switched on plus only the components
                // that differ from formerColor; if only the hue changed, the state carries on and
                // hue.
                PHLightState lightState = new PHLightState();
                lightState.setOn(true);
                if(this.formerColor.getPhilipsHue() != color.getPhilipsHue())
                    lightState.setHue(color.getPhilipsHue());
                if(this.formerColor.getPhilipsSaturation() != color.getPhilipsSaturation())
                    lightState.setSaturation(color.getPhilipsSaturation());
                if(this.formerColor.getPhilipsBrightness() != color.getPhilipsBrightness())
                    lightState.setBrightness(color.getPhilipsBrightness());

                group.setLightState(lightState);
            }
        }
        // Updated even when no group is selected, so later comparisons are against this color.
        this.formerColor = color;
    }

    /**
     * @param newRooms new Rooms
     */
    public void updateRooms(@NonNull List<GroupModel> newRooms) {
        // Selection is matched by global unique ID against the current list first, then the cached
        // list.
        boolean cachedGroupsHasBeenUsed = false;
        for(GroupModel room: newRooms) {
            if(this.hasGroupBeenSelectedBefore(room)) {
                cachedGroupsHasBeenUsed = true;
                room.setSelected(true);
            }
        }
        if(cachedGroupsHasBeenUsed) {
            // Cleared only once a match was found; until then later updates keep consulting it.
            this.cachedGroups = null;
        }
        // orderGroups removes entries from newRooms, so the caller's list is changed.
        final List<GroupModel> orderedRooms = this.orderGroups(newRooms);

        if(this.roomPageFragment.getActivity() != null) {
            // May run off the UI thread, so the swap and the notify are posted there together.
            // When the fragment is detached, the update is dropped.
            this.roomPageFragment.getActivity().runOnUiThread(() -> {
                groups = orderedRooms;
                this.notifyDataSetChanged();
            });
        }
    }

    private List<GroupModel> orderGroups(List<GroupModel> newGroups)  {
        // Follows the saved room order, matched through GroupModel.indexOf; for example, saved [B,
        // A] with new [A, B, C] gives [B, A, C].
        List<GroupModel> groupList = SharedPrefOrderHelper.getRoomList(context);
        List<GroupModel> orderedGroups = new LinkedList<>();
        for(GroupModel groupModel: groupList) {
            int index = newGroups.indexOf(groupModel);
            if(index != -1) {
                orderedGroups.add(newGroups.remove(index)); //delete it to speed up
            }
        }
        // Rooms missing from the saved order keep their arrival order at the end.
        orderedGroups.addAll(newGroups);    //the last ones added are left

        return orderedGroups;
    }

    /**
     * Checks if the group is selected in the current list
     * or was selected in the cachedGroups list.
     * @param room Group from SDKListener
     * @return true or false
     */
    private boolean hasGroupBeenSelectedBefore(GroupModel room) {
        for(GroupModel adapterGroup: RoomPageAdapter.groups) {
            if(room.getGlobalUniqueId().equals(adapterGroup.getGlobalUniqueId())) {
                if(adapterGroup.isSelected()) {
                    return true;
                }
            }
        }
        if(this.cachedGroups != null) {
            for(GroupModel cachedGroup: this.cachedGroups) {
                if(room.getGlobalUniqueId().equals(cachedGroup.getGlobalUniqueId()) && cachedGroup.isSelected()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * You can call this if the settings change.
     */
    public void updatePreferenceValues(Context context) {
        this.turnOnWhenSelected = SharedPreferencesHelper.turnLightOnWhenSelected(context);
    }

    /**
     * Listeners are bound once per holder and look up the group by adapter position at tap time,
     * so a recycled holder acts on its current row.
     */
    class LightViewHolder extends RecyclerView.ViewHolder   {
        private final TextView name;
        private final ImageView image;
        private final LinearLayout imageLayout;

        public ImageView getImage() {
            return image;
        }
        public TextView getName() {
            return this.name;
        }
        public LinearLayout getImageLayout() {
            return this.imageLayout;
        }

        public LightViewHolder(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.light_name);
            this.image = itemView.findViewById(R.id.light_icon);
            this.imageLayout = itemView.findViewById(R.id.image_layout);

            itemView.setOnClickListener( view -> {
                int position = getAdapterPosition();
                // getAdapterPosition returns -1 while the position is unknown, and the list may
                // have been swapped since the bind; both cases are ignored.
                if(position >= 0 && position < RoomPageAdapter.groups.size()) {
                    GroupModel group = RoomPageAdapter.groups.get(position);
                    boolean wasSelected = group.isSelected();
                    group.setSelected(!wasSelected);

                    // A group is only turned on when it becomes selected, never on deselection.
                    if(turnOnWhenSelected && group.isSelected()) {
                        group.turnOn();
                    }
                    notifyItemChanged(position);
                    broadcastColorIfOneSelected();
                }
            });

            this.imageLayout.setOnClickListener( view -> {
               int position = getAdapterPosition();
               if(position >= 0 && position < RoomPageAdapter.groups.size()) {
                   GroupModel group = RoomPageAdapter.groups.get(position);
                   // Icon tap: an on group is turned off and deselected; an off group is turned on
                   // and selected.
                   boolean allLampsOn = group.isOn();
                   group.setSelected(!allLampsOn);
                   group.toggleOn(!allLampsOn);
                   notifyItemChanged(position);
                   broadcastColorIfOneSelected();
               }
            });
        }
    }
}
