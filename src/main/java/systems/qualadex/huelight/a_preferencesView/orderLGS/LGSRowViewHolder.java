/*
 * Holds the title, summary and icon views of one reorderable list row, finding them once in the
 * constructor so adapters can fill or hide them on each bind. The icon is hidden by forcing its
 * layout width to zero, and shown by copying its layout height into its width, so a shown icon is
 * square.
 */
package systems.qualadex.huelight.a_preferencesView.orderLGS;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import systems.qualadex.huelight.R;

public class LGSRowViewHolder extends RecyclerView.ViewHolder {
    private final TextView name;
    private final TextView summary;
    private final ImageView image;

    public LGSRowViewHolder(View itemView) {
        super(itemView);
        this.name = (TextView) itemView.findViewById(R.id.name_room);
        this.summary = (TextView) itemView.findViewById(R.id.summary);
        this.image = (ImageView) itemView.findViewById(R.id.icon);
        // Rows start without an icon until setImage gives the view a width.
        this.image.getLayoutParams().width = 0;
    }

    public void setTitleText(String title) {
        name.setText(title);
    }

    public void setSummaryText(String summary) {
        this.summary.setText(summary);
        this.summary.setVisibility(View.VISIBLE);
    }

    public void removeSummary(){
        // GONE also frees the summary's space in the layout, which INVISIBLE would not.
        this.summary.setVisibility(View.GONE);
    }

    public void setImage(Drawable drawable) {
        // Width follows height, so the icon takes a square slot sized by the layout's height.
        this.image.getLayoutParams().width = this.image.getLayoutParams().height;
        this.image.setImageDrawable(drawable);
    }

    public void removeImage() {
        this.image.getLayoutParams().width = 0;
    }

}
