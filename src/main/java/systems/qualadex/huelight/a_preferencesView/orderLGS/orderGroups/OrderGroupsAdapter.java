/*
 * Backs a drag-to-reorder list of group models. The constructor attaches an item touch helper that
 * allows vertical drags only. Each drag step calls swapItems, which moves the dragged entry within
 * the list it was given and reports the move to RecyclerView. getItems returns that same list
 * object, so the caller can store the new order.
 */
package systems.qualadex.huelight.a_preferencesView.orderLGS.orderGroups;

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
import systems.qualadex.huelight.models.GroupModel;
import systems.qualadex.huelight.models.ILGSModel;

public class OrderGroupsAdapter extends RecyclerView.Adapter<LGSRowViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private List<GroupModel> lgsList;

    public OrderGroupsAdapter(Context context, RecyclerView recyclerView, List<GroupModel> lgsList) {
        this.inflater = LayoutInflater.from(context.getApplicationContext());
        this.context = context;
        // Attaching before the list is set is harmless, because rows are bound only once the
        // RecyclerView asks for them.
        initItemTouchHelper(recyclerView);
        updateLgsList(lgsList);
    }

    private void initItemTouchHelper(RecyclerView recyclerView) {
        // Drag flags UP|DOWN with swipe flags 0, so swipes never start and onSwiped has nothing to
        // do.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Runs for each row the dragged item passes, so positions are usually adjacent;
                // returning true tells the helper the move was applied.
                swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(LGSRowViewHolder holder, final int pos) {
        ILGSModel currentLGS = lgsList.get(pos);
        holder.setTitleText(currentLGS.getName());
        // Summary reads as the localized bridge label, a colon and the model's bridge MAC.
        holder.setSummaryText(context.getString(R.string.bridge) + ": " + currentLGS.getBridgeMac());
        holder.setImage(currentLGS.getIcon(context));
    }

    @Override
    public LGSRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_lgs, parent, false);
        return new LGSRowViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return lgsList.size();
    }

    public void updateLgsList(List<GroupModel> lgsList) {
        this.lgsList = lgsList;
        // A full refresh, since the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    /**
     * Bubbles the entry one slot at a time so the rows between keep their order; e.g. moving 0 to
     * 2 in [A,B,C,D] gives [B,C,A,D], matching notifyItemMoved(0, 2).
     */
    public void swapItems(int fromPosition, int toPosition) {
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
     * Returns the field itself, including all drag changes.
     */
    public List<GroupModel> getItems() {
        return lgsList;
    }
}
