/*
 * Shows the lights in a RecyclerView, lets the user select them by tapping a row or switch them
 * via the icon, and pushes picked colours to every selected light. updateLights takes each fresh
 * LightModel list and carries selection over from the previous list or from restored models. At
 * app startup it also applies the auto-select and turn-on preferences, then sorts the list into
 * the saved order. updateColor throttles incoming colours to one write per 350 ms. Whenever a
 * click leaves exactly one light selected, its colour is broadcast back through the fragment.
 */
package systems.qualadex.huelight.a_mainView.pages.lightPage;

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
import systems.qualadex.huelight.models.LightModel;

public class LightPageAdapter extends RecyclerView.Adapter<LightPageAdapter.LightViewHolder> {

    /**
     * Static, so every adapter instance reads and writes the same list and it outlives any one
     * adapter; hasLightBeenSelectedBefore therefore also sees selections made through an earlier
     * instance.
     */
    private static List<LightModel> lights = new LinkedList<>();
    private final LightPageFragment lightPageFragment;
    private final LayoutInflater inflater;
    /**
     * Models restored from saved state; consulted for selection until updateLights first marks any
     * light selected, then dropped.
     */
    private ArrayList<LightModel> cachedLights = null;
    /**
     * Lights in the order stored in preferences; orderLights places these first.
     */
    private List<LightModel> savedOrderOfLights;

    private final Handler colorHandler = new Handler();
    /**
     * Colour last applied by updateColorOfAllLights, compared against so that unchanged hue,
     * saturation and brightness values are not sent again.
     */
    private HueColor formerColor = new HueColor();
    /**
     * Time of the last applied colour in ms; because it starts at construction time, a colour
     * arriving within 350 ms of creation is delayed rather than applied at once.
     */
    private long lastUpdate = System.currentTimeMillis();
    private boolean turnOnWhenSelected;
    private boolean selectLampsOnStartup;

    LightPageAdapter(LightPageFragment lightPageFragment, ArrayList<LightModel> cachedLights) {
        if (cachedLights != null) {
            this.cachedLights = cachedLights;
        }

        this.lightPageFragment = lightPageFragment;
        // Rows are inflated with the application context, while setColorsOfHolder loads drawables
        // and colours through the fragment's context.
        this.inflater = LayoutInflater.from(lightPageFragment.getContext()
                .getApplicationContext());
        Context context = lightPageFragment.getContext();
        this.updatePreferenceValues(context);
        this.savedOrderOfLights = SharedPrefOrderHelper.getLightList(context);
    }

    public List<LightModel> getLights() {
        return this.lights;
    }

    @Override
    public LightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.row_light, parent, false);
        return new LightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LightViewHolder holder, int position) {
        LightModel currentLight = this.lights.get(position);
        holder.name.setText(currentLight.getName());
        holder.image.setImageDrawable(currentLight.getIcon(this.lightPageFragment.getContext()));

        this.setColorsOfHolder(currentLight, holder);

    }

    /**
     * Counts the selected lights and keeps the index of the last one found. Example: selections at
     * positions 1 and 3 give a count of 2 and no broadcast; position 3 alone would broadcast that
     * light's last known colour.
     */
    private void broadcastColorIfOneSelected() {
        int selectedLamps = 0;
        int selectedLampPosition = -1;
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).isSelected()) {
                selectedLamps++;
                selectedLampPosition = i;
            }
        }
        if (selectedLamps == 1) {
            HueColor color = lights.get(selectedLampPosition).getLastKnownHueColor();
            lightPageFragment.broadcastMainColor(color);
        }
    }

    private void setColorsOfHolder(LightModel lightModel, LightViewHolder holder) {
        // mutate() gives this row its own drawable state, so setting colour, stroke and alpha here
        // does not change the circle shown in other rows.
        GradientDrawable colorCyclePic =
                (GradientDrawable) ContextCompat.getDrawable(this.lightPageFragment.getContext(),
                        R.drawable.color_circle_pic)
                        .mutate();
        GradientDrawable rectangleBorder = new GradientDrawable();
        rectangleBorder.setColor(ContextCompat.getColor(this.lightPageFragment.getContext(),
                R.color.colorTransparent));
        HueColor lightColor = lightModel.getLastKnownHueColor();

        // show the color at full brightness
        lightColor.setNormalBrightness(254);

        final int strokeWidthInDP = 1;
        // Converts 1 dp to pixels and truncates: at density 2.0 this is 2 px, at 1.5 it is 1 px.
        final int strokeWidthInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthInDP, this.lightPageFragment.getResources().getDisplayMetrics());

        // Only a light that is on fills the circle with its colour; a light that is off keeps the
        // drawable's own fill and gets the bright icon tint.
        if (lightModel.getLastKnownLightState().isOn()) {
            colorCyclePic.setColor(lightColor.getIntColor());
            holder.imageLayout.setBackground(colorCyclePic);
            holder.image.setColorFilter(
                    ContextCompat.getColor(this.lightPageFragment.getContext(),
                            R.color.colorImageDark));
        } else {
            holder.imageLayout.setBackground(colorCyclePic);
            holder.image.setColorFilter(
                    ContextCompat.getColor(this.lightPageFragment.getContext(),
                            R.color.colorImageBright));
        }

        // Unselected rows keep a transparent border with no stroke, so only a selected row shows
        // an outline, drawn in the light's colour.
        if (lightModel.isSelected()) {
            rectangleBorder.setStroke(strokeWidthInPX, lightColor.getIntColor());
        }
        // Unreachable lights are dimmed to alpha 160 of 255; the name's 0.627451 is the same
        // ratio, 160/255, as a float.
        if (lightModel.getLastKnownLightState().isReachable()) {
            int strokeColor = ContextCompat.getColor(this.lightPageFragment.getContext(),
                    R.color.colorAccent);
            colorCyclePic.setStroke(strokeWidthInPX, strokeColor);
            colorCyclePic.setAlpha(255);
            holder.image.setImageAlpha(255);
            holder.name.setAlpha(1F);
            holder.itemView.setBackground(rectangleBorder);
        } else {
            int strokeColor = ContextCompat.getColor(this.lightPageFragment.getContext(),
                    R.color.color_not_reachable_transparent_grey);
            colorCyclePic.setStroke(strokeWidthInPX, strokeColor);
            colorCyclePic.setAlpha(160);
            holder.image.setImageAlpha(160);
            holder.name.setAlpha(0.627451F);
            rectangleBorder.setAlpha(160);
            holder.itemView.setBackground(rectangleBorder);
        }
    }

    @Override
    public int getItemCount() {
        return this.lights.size();
    }

    /**
     * Throttles to one write per 350 ms: a call after the interval applies at once, otherwise any
     * pending call is cancelled and this colour is posted 350 ms later. Example: after a write at
     * t=0, calls at t=100 and t=200 leave only the t=200 colour, applied near t=550.
     */
    public void updateColor(HueColor color) {
        final long updateInterval = 350L;
        if (lastUpdate + updateInterval < System.currentTimeMillis()) {
            lastUpdate = System.currentTimeMillis();
            updateColorOfAllLights(color);
        } else {
            // Passing null clears every pending runnable on colorHandler, which in this class only
            // ever holds these colour updates.
            this.colorHandler.removeCallbacksAndMessages(null);
            Runnable runnable = () -> {
                lastUpdate = System.currentTimeMillis();
                updateColorOfAllLights(color);
            };
            this.colorHandler.postDelayed(runnable, updateInterval);
        }
    }

    /**
     * Each selected light gets an on state plus only those hue, saturation and brightness values
     * that differ from formerColor; formerColor changes once after the loop, so every selected
     * light receives the same partial state.
     */
    private void updateColorOfAllLights(HueColor color) {
        for (LightModel light : this.getLights()) {
            if (light.isSelected()) {
                PHLightState lightState = new PHLightState();
                lightState.setOn(true);
                if (formerColor.getPhilipsHue() != color.getPhilipsHue()) {
                    lightState.setHue(color.getPhilipsHue());
                }
                if (formerColor.getPhilipsSaturation() != color.getPhilipsSaturation()) {
                    lightState.setSaturation(color.getPhilipsSaturation());
                }
                if (formerColor.getPhilipsBrightness() != color.getPhilipsBrightness()) {
                    lightState.setBrightness(color.getPhilipsBrightness());
                }
                light.setLightState(lightState);
            }
        }
        this.formerColor = color;
    }

    public void updateLights(@NonNull List<LightModel> newLights) {
        boolean cachedLightsHaveBeenUsed = false;

        // Read once per update; auto-selection and automatic turn-on below happen only while this
        // startup flag is set.
        boolean isAppStartup = SharedPreferencesHelper.isPagerStartUp(
                this.lightPageFragment.getContext());

        for (LightModel light : newLights) {
            // && binds tighter than ||, so this reads previouslySelected || (startup &&
            // auto-select). The check reads this.lights, so it must run before the list is
            // replaced below.
            if (this.hasLightBeenSelectedBefore(light) || isAppStartup && selectLampsOnStartup) {
                cachedLightsHaveBeenUsed = true;
                light.setSelected(true);

                // This loop turns lights on only at startup; later selections turn lights on in
                // the row click handler.
                if (turnOnWhenSelected && isAppStartup && !light.isOn()) {
                    light.turnOn();
                }
            }
        }
        if (cachedLightsHaveBeenUsed) {
            // They are obsolete once they have been used
            this.cachedLights = null;
        }
        // orderLights removes matched entries from newLights, leaving the caller's list holding
        // only the lights absent from the saved order.
        this.lights = this.orderLights(newLights);
        // notifyDataSetChanged is posted to the UI thread; with no activity attached the list is
        // swapped without notifying the view.
        if (this.lightPageFragment.getActivity() != null) {
            this.lightPageFragment.getActivity()
                    .runOnUiThread(this::notifyDataSetChanged);
        }

    }

    /**
     * Saved order first, then the remaining lights in arrival order; matching uses LightModel's
     * equals. Example: saved [B, A] and new [A, C, B] give [B, A, C].
     */
    private List<LightModel> orderLights(List<LightModel> newLights) {
        List<LightModel> orderedLights = new LinkedList<>();
        for (LightModel lightModel : this.savedOrderOfLights) {
            int index = newLights.indexOf(lightModel);
            if (index != -1) {
                orderedLights.add(newLights.remove(index));
            }
        }
        orderedLights.addAll(newLights);
        return orderedLights;
    }

    /**
     * Matches by global unique id, checking the current list before the cached models; a light
     * counts only if the matching entry is selected.
     */
    private boolean hasLightBeenSelectedBefore(LightModel light) {
        for (LightModel adapterLight : this.lights) {
            if (light.getGlobalUniqueId().equals(adapterLight.getGlobalUniqueId())
                    && adapterLight.isSelected()) {
                return true;
            }
        }

        if (this.cachedLights != null) {
            for (LightModel cachedLight : this.cachedLights) {
                if (light.getGlobalUniqueId().equals(cachedLight.getGlobalUniqueId())
                        && cachedLight.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-reads both preferences so that later clicks and updateLights use current values.
     */
    public void updatePreferenceValues(Context context) {
        this.selectLampsOnStartup = SharedPreferencesHelper.autoSelectLightsOnStartup(context);
        this.turnOnWhenSelected = SharedPreferencesHelper.turnLightOnWhenSelected(context);
    }

    class LightViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;
        final LinearLayout imageLayout;

        public LightViewHolder(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.light_name);
            this.image = itemView.findViewById(R.id.light_icon);
            this.imageLayout = itemView.findViewById(R.id.image_layout);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();

                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is being
                // laid out or removed; such clicks are ignored.
                if (position >= 0) {
                    LightModel light = lights.get(position);
                    light.setSelected(!light.isSelected());

                    // Selecting may turn the light on when the preference is set; deselecting
                    // never turns it off.
                    if (turnOnWhenSelected && light.isSelected()) {
                        LightPageAdapter.this.lights.get(position).turnOn();
                    }

                    LightPageAdapter.this.notifyItemChanged(position);
                    broadcastColorIfOneSelected();
                }
            });
            // Tapping the icon switches power based on the last known state and sets selection to
            // match: turning a light on selects it, turning it off deselects it.
            this.imageLayout.setOnClickListener(view -> {
                int position = getAdapterPosition();

                if (position >= 0) {
                    LightModel light = LightPageAdapter.this.lights.get(position);
                    boolean on = light.getLastKnownLightState().isOn();
                    light.setSelected(!on);
                    light.toggleOnOff(!on);
                    LightPageAdapter.this.notifyItemChanged(position);
                    broadcastColorIfOneSelected();
                }
            });
        }
    }
}
