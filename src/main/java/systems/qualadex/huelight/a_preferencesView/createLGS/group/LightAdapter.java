/*
 * Shows each light as a row with its name, icon and checkbox, and writes checkbox changes straight
 * into the LightModel objects it holds. The fragment passes its list in through updateLights and
 * reads the same objects back through getLights when saving, so the selection lives in those
 * models rather than in the views.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.models.LightModel;

public class LightAdapter extends RecyclerView.Adapter<LightAdapter.LightViewHolder> {
    /**
     * Static, so every adapter instance reads and replaces one shared list; it starts empty until
     * updateLights is called.
     */
    private static List<LightModel> lights;
    private Context context;

    static {
        lights = new LinkedList<>();
    }

    public List<LightModel> getLights() {
        return lights;
    }

    @Override
    public LightAdapter.LightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent so that onBindViewHolder can load light icons.
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_light_with_checkbox, parent, false);

        return new LightAdapter.LightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LightAdapter.LightViewHolder holder, int position) {
        LightModel currentLight = lights.get(position);

        holder.name.setText(currentLight.getName());
        holder.image.setImageDrawable(currentLight.getIcon(context));
        // The checkbox is reset from the model on every bind, because a recycled row otherwise
        // keeps the previous row's checked state.
        holder.checkBox.setChecked(currentLight.isSelected());
    }

    @Override
    public int getItemCount() {
        return lights.size();
    }

    public void updateLights(@NonNull List<LightModel> newLights) {
        // Keeps the reference instead of copying, so the caller and the adapter share the same
        // model objects; the whole list is redrawn.
        lights = newLights;
        notifyDataSetChanged();
    }


    class LightViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;
        final LinearLayout imageLayout;
        final CheckBox checkBox;

        public LightViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.light_name);
            image = (ImageView) itemView.findViewById(R.id.light_icon);
            imageLayout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            // Writes the new state into the light at this row's current adapter position. A row
            // waiting for a data change has no position; it is skipped and bound again anyway.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    LightModel light = lights.get(position);
                    light.setSelected(isChecked);
                }
            });
        }
    }
}
