/*
 * Feeds a RecyclerView of light groups, drawing each row with its color ring, selection border and
 * power state, and turning taps into selection and on/off changes. Group lists arrive through
 * updateGroups, which carries over earlier selections, applies the saved order and swaps the list
 * on the UI thread. Color changes go through updateColor, which throttles them and sends only the
 * changed hue, saturation and brightness to selected groups. When exactly one group is selected,
 * its last known color is broadcast through the fragment.
 */
package systems.qualadex.huelight.a_mainView.pages.groupPage;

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

public class GroupPageAdapter extends RecyclerView.Adapter<GroupPageAdapter.LightViewHolder> {

    private final GroupPageFragment groupPageFragment;
    private final LayoutInflater inflater;
    private final Context context;
    private boolean turnOnWhenSelected;

    /**
     * Selection state from an earlier instance, which updateGroups consults until an update finds
     * any previously selected group.
     */
    private ArrayList<GroupModel> cachedGroups = null;

    /**
     * Static, so every adapter instance reads and replaces the same list; a new adapter starts
     * with the groups left by the last one.
     */
    private static List<GroupModel> groups = new LinkedList<>();

    /**
     * Starts at construction time, so a color change within 350 ms of creating the adapter is
     * delayed rather than sent at once.
     */
    private long lastUpdate = System.currentTimeMillis();
    private final Handler colorHandler = new Handler();

    /**
     * The last color sent, used to leave unchanged components out of the next light state.
     */
    private HueColor formerColor = new HueColor();

    GroupPageAdapter(GroupPageFragment groupPageFragment, ArrayList<GroupModel> cachedGroups) {
        if (cachedGroups != null) {
            this.cachedGroups = cachedGroups;
        }
        this.groupPageFragment = groupPageFragment;
        this.inflater = LayoutInflater.from(groupPageFragment.getContext().getApplicationContext());

        context = groupPageFragment.getContext();
        updatePreferenceValues(context);
    }

    public List<GroupModel>  getGroups() {
        return groups;
    }

    @Override
    public LightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_light, parent, false);
        return new LightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LightViewHolder holder, int position) {
        GroupModel currentGroup = groups.get(position);

        holder.name.setText(currentGroup.getName());
        holder.image.setImageDrawable(currentGroup.getIcon(groupPageFragment.getContext()));

        setColorsOfHolder(currentGroup, holder);
    }

    /**
     * Only a single selection triggers the broadcast. With groups 0 and 2 selected the count is 2
     * and nothing is sent, and with none selected nothing is sent either.
     */
    private void broadcastColorIfOneSelected() {
        int selectedGroups = 0;
        int selectedGroupPosition = -1;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).isSelected()) {
                selectedGroups++;
                selectedGroupPosition = i;
            }
        }

        if (selectedGroups == 1) {
            HueColor color = groups.get(selectedGroupPosition)
                    .getLastKnownHueColor();
            groupPageFragment.broadcastMainColor(color);
        }
    }

    class LightViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;
        final LinearLayout imageLayout;

        public LightViewHolder(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.light_name);
            this.image = itemView.findViewById(R.id.light_icon);
            imageLayout = itemView.findViewById(R.id.image_layout);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                // getAdapterPosition can return -1 while the list is laid out again, and a stale
                // position may exceed a list that was swapped in the meantime.
                if (position < 0 || position >= groups.size()) return;

                GroupModel group = groups.get(position);

                group.setSelected(!group.isSelected());

                // With the preference on, selecting a row also switches the group on; deselecting
                // never switches it off.
                if (turnOnWhenSelected &&
                        group.isSelected()) group.turnOn();

                notifyItemChanged(position);
                broadcastColorIfOneSelected();
            });

            imageLayout.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position < 0 || position >= groups.size()) return;

                GroupModel group = groups.get(position);
                // Selection and power both flip to the opposite of the current power state: a
                // group that is on is switched off and deselected, and one that is off is switched
                // on and selected.
                boolean allLampsOn = group.isOn();

                group.setSelected(!allLampsOn);
                group.toggleOn(!allLampsOn);

                notifyItemChanged(position);
                broadcastColorIfOneSelected();
            });
        }
    }

    private void setColorsOfHolder(GroupModel groupModel, LightViewHolder holder) {
        // mutate gives this row its own drawable state, so setting its color and stroke does not
        // change the ring on other rows that share the resource.
        GradientDrawable colorCyclePic = (GradientDrawable)
                ContextCompat.getDrawable(groupPageFragment.getContext(), R.drawable.color_circle_pic)
                        .mutate();

        GradientDrawable rectangleBorder = new GradientDrawable();
        rectangleBorder.setColor(ContextCompat.getColor(groupPageFragment.getContext(), R.color.colorTransparent));

        HueColor lightColor = groupModel.getLastKnownHueColor();
        // Brightness is set to 254 before getIntColor is read for both the ring and the border.
        lightColor.setNormalBrightness(254f);

        int strokeWidthInDP = 1;
        // Converts 1 dp to whole pixels for the current screen, for example 3 px at a density of
        // 3.
        int strokeWidthInPX = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthInDP,
                groupPageFragment.getResources().getDisplayMetrics()
        );

        // Color ring around light
        if (groupModel.isOn()) {
            colorCyclePic.setColor(lightColor.getIntColor());
            // image
            holder.imageLayout.setBackground(colorCyclePic);
            holder.image.setColorFilter(
                    ContextCompat.getColor(groupPageFragment.getContext(),
                        R.color.colorImageDark));
        } else {
            // When the group is off, the ring keeps the color the drawable resource brings, and
            // only the icon tint changes.
            holder.imageLayout.setBackground(colorCyclePic);
            holder.image.setColorFilter(
                    ContextCompat.getColor(groupPageFragment.getContext(),
                        R.color.colorImageBright));
        }

        // Color ring around view
        if (groupModel.isSelected()) {
            // Unselected rows keep a transparent border with no stroke.
            rectangleBorder.setStroke(strokeWidthInPX, lightColor.getIntColor());
        }

        // Accent outline of the color circle
        int strokeColor =  ContextCompat.getColor(groupPageFragment.getContext(), R.color.colorAccent);
        colorCyclePic.setStroke(strokeWidthInPX, strokeColor);

        // Recycled holders are reset to full opacity on every bind.
        colorCyclePic.setAlpha(255);
        holder.image.setImageAlpha(255);
        holder.name.setAlpha(1f);
        holder.itemView.setBackground(rectangleBorder);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void updateColor(HueColor color) {
        long updateInterval = 350;
        // A call more than 350 ms after the last send goes out at once. Closer calls cancel any
        // pending send and schedule the newest color 350 ms later, so calls at 0, 100 and 200 ms
        // after a send deliver only the 200 ms color, at about 550 ms.
        if (lastUpdate + updateInterval < System.currentTimeMillis()) {
            lastUpdate = System.currentTimeMillis();
            updateColorOfAllGroups(color);
        } else {
            colorHandler.removeCallbacksAndMessages(null);
            Runnable runnable = () -> {
                lastUpdate = System.currentTimeMillis();
                updateColorOfAllGroups(color);
            };
            colorHandler.postDelayed(
                    runnable,
                    updateInterval
            );
        }
    }

    private void updateColorOfAllGroups(HueColor color) {
        for (GroupModel group: getGroups()) {
            if (group.isSelected()) {
                PHLightState lightState = new PHLightState();
                lightState.setOn(true);
                // On is always sent, while hue, saturation and brightness are sent only when they
                // differ from the previous color sent.
                if (formerColor.getPhilipsHue() != color.getPhilipsHue()){
                    lightState.setHue(color.getPhilipsHue());
                }
                if (formerColor.getPhilipsSaturation() != color.getPhilipsSaturation()) {
                    lightState.setSaturation(color.getPhilipsSaturation());
                }
                if (formerColor.getPhilipsBrightness() != color.getPhilipsBrightness()) {
                    lightState.setBrightness(color.getPhilipsBrightness());
                }
                group.setLightState(lightState);
            }
        }
        // Stored even when no group is selected, so the next comparison is made against this
        // color.
        formerColor = color;
    }

    public void updateGroups(@NonNull List<GroupModel> newGroups) {
        boolean cachedGroupsHaveBeenUsed = false;
        for (GroupModel group: newGroups) {
            // A match from either source also discards the cache below, so cached selections are
            // applied at most once.
            if (hasGroupBeenSelectedBefore(group)) {
                cachedGroupsHaveBeenUsed = true;
                group.setSelected(true);
            }
        }

        if (cachedGroupsHaveBeenUsed) {
            cachedGroups = null;
        }

        List<GroupModel> orderedGroups = orderGroups(newGroups);
        if (groupPageFragment.getActivity() != null) {
            // The list is replaced on the UI thread together with the redraw. Without an activity
            // the update is dropped.
            groupPageFragment.getActivity().runOnUiThread(() -> {
                groups = orderedGroups;
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Groups in the saved order come first, matched with GroupModel equals, followed by the rest
     * in their arriving order; saved B, A and new A, C, B give B, A, C. Matched entries are
     * removed from the passed list itself.
     */
    private List<GroupModel> orderGroups(List<GroupModel> newGroups) {
        List<GroupModel> groupList = SharedPrefOrderHelper.getGroupList(context);

        List<GroupModel> orderedGroups = new LinkedList<>();

        for (GroupModel groupModel : groupList) {
            int index = newGroups.indexOf(groupModel);
            if (index != -1) {
                orderedGroups.add(newGroups.remove(index));
            }
        }

        orderedGroups.addAll(newGroups);

        return orderedGroups;
    }

    /**
     * Identifies groups by ID.
     * @param group    A group's state to search for in the adapter
     * @return    true if the group was found selected in this adapter or in the cached groups, else false
     */
    private boolean hasGroupBeenSelectedBefore(GroupModel group) {
        for (GroupModel adapterGroup: groups) {
            if (group.getGlobalUniqueId().equals(adapterGroup.getGlobalUniqueId()) && adapterGroup.isSelected()) {
                return true;
            }
        }
        if (cachedGroups != null) {
            for (GroupModel cachedGroup: cachedGroups) {
                if (group.getGlobalUniqueId().equals(cachedGroup.getGlobalUniqueId()) && cachedGroup.isSelected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Read once in the constructor; later preference changes take effect only when this is called
     * again.
     */
    public void updatePreferenceValues(Context context) {
        this.turnOnWhenSelected = SharedPreferencesHelper.turnLightOnWhenSelected(context);
    }
}
