/*
 * Feeds the room-class grid: each cell shows an icon and a localized label for one PHGroupClass
 * from RoomManager's list, in that list's order. A click on a cell reports its class to the owning
 * ChooseRoomClassFragment.
 */
package systems.qualadex.huelight.a_preferencesView.createLGS.group.chooseRoom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.lighting.model.PHGroup;

import java.util.LinkedList;

import systems.qualadex.hueimages.HueIcons;
import systems.qualadex.huelight.R;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.LightViewHolder> {

    /**
     * Inner rather than static, so its click handler can read the adapter's rooms and parent
     * fields.
     */
    class LightViewHolder extends RecyclerView.ViewHolder {
        final ImageView roomImage;
        final TextView roomName;

        public LightViewHolder(@NonNull View itemView) {
            super(itemView);
            roomImage = itemView.findViewById(R.id.image_room);
            roomName = itemView.findViewById(R.id.name_room);

            itemView.setOnClickListener(view -> {
                final int pos = getAdapterPosition();
                // getAdapterPosition returns -1 (NO_POSITION) while the holder is not bound to an
                // item, for example during a removal animation, so such clicks are dropped.
                if (pos >= 0) {
                    final PHGroup.PHGroupClass room = rooms.get(pos);
                    parent.roomClassChosen(room);
                }
            });

        }
    }

    private final ChooseRoomClassFragment parent;
    private Context context;

    private LinkedList<PHGroup.PHGroupClass> rooms = RoomManager.getGroupClasses();

    public RoomAdapter(final ChooseRoomClassFragment parent) {
        this.parent = parent;
    }

    @NonNull
    @Override
    public LightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_room, parent, false);
        // Kept for onBindViewHolder, which RecyclerView only calls on holders this method has
        // created, so context is set before any bind.
        context = parent.getContext();
        return new LightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LightViewHolder holder, int position) {
        PHGroup.PHGroupClass room = rooms.get(position);

        // The icon is looked up by the raw enum constant name, for example "CLASS_KITCHEN", while
        // the label below comes from the localized string resources.
        String text = room.name();
        Drawable icon = HueIcons.getIcon(context, text);

        holder.roomImage.setImageDrawable(icon);

        text = RoomManager.getName(context, room);
        holder.roomName.setText(text);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }
}
