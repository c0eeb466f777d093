/*
 * Backs a drag-to-reorder list of light models. The constructor attaches an item touch helper
 * limited to vertical drags. Each drag step calls swapItems, which moves the entry inside the list
 * passed in and reports the move. getItems hands back that same list object, so the fragment can
 * store the order the user left.
 */
package systems.qualadex.huelight.a_preferencesView.orderLGS.orderLamps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import systems.qualadex.huelight.R;
import systems.qualadex.huelight.a_preferencesView.orderLGS.LGSRowViewHolder;
import systems.qualadex.huelight.models.ILGSModel;
import systems.qualadex.huelight.models.LightModel;

/**
 * Adapter which handles the order of the light list with drag and drop animation/movement
 */
class OrderLampsAdapter extends RecyclerView.Adapter<LGSRowViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * This list object is shared with the caller and changed in place by swapItems.
     */
    private List<LightModel> lgsList;

    OrderLampsAdapter(Context context, RecyclerView recyclerView, List<LightModel> lgsList) {
        this.inflater = LayoutInflater.from(context.getApplicationContext());
        this.context = context;
        initItemTouchHelper(recyclerView);
        // Binding starts only when the RecyclerView asks for rows, so the helper can be attached
        // first.
        updateLgsList(lgsList);
    }

    @Override
    public LGSRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_lgs, parent, false);
        return new LGSRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LGSRowViewHolder holder, final int pos) {
        ILGSModel currentLGS = lgsList.get(pos);
        holder.setTitleText(currentLGS.getName());
        holder.setImage(currentLGS.getIcon(context));
        // Summary is the localized bridge label, a colon and the light's bridge MAC.
        holder.setSummaryText(context.getString(R.string.bridge) + ": " + currentLGS.getBridgeMac());
    }

    @Override
    public int getItemCount() {
        return lgsList.size();
    }

    void updateLgsList(List<LightModel> lgsList) {
        this.lgsList = lgsList;
        // Full refresh, since the replacement list can differ entirely.
        notifyDataSetChanged();
    }

    private void initItemTouchHelper(RecyclerView recyclerView) {
        // Swipe flags are 0, so only vertical dragging happens and onSwiped is never needed.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Runs each time the dragged row crosses another, so positions usually differ by
                // one; true confirms the move.
                swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Swaps two element within the order list
     *
     * @param fromPosition from
     * @param toPosition   to
     */
    private void swapItems(int fromPosition, int toPosition) {
        // The entry bubbles through every slot between, so the rows in between keep their order;
        // e.g. from 3 to 1 in [A,B,C,D] gives [A,D,B,C], matching notifyItemMoved(3, 1).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.lgsList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.lgsList, i, i - 1);
            }
        }
        this.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns the field itself, with every drag applied.
     */
    List<LightModel> getItems() {
        return lgsList;
    }
}
