/*
 * Shows one full-width ImageView per URL string, each loaded by Picasso with a placeholder shown
 * until its image arrives. setData replaces the array and redraws every cell.
 */
package mask;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvalia.facearlib.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the preview images of one online mask, loaded from their URLs.
 */
public class MaskDetailGridAdapter extends RecyclerView.Adapter<MaskDetailGridAdapter.MyViewHolder> {

    private String[] urls;
    private Context context;

    public MaskDetailGridAdapter(Context context, String[] urls) {
        this.context = context;
        this.urls = urls;
    }

    public void setData(String[] urls) {
        this.urls = urls;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With full width and WRAP_CONTENT height, adjustViewBounds makes each cell's height
        // follow its image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        return new MyViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Picasso cancels any earlier request into the same recycled ImageView, so a reused cell
        // does not end up showing the previous URL's image.
        Picasso.with(context).load(Uri.parse(urls[position])).placeholder(R.drawable.pattern_place_holder).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty grid rather than a NullPointerException.
        return urls == null ? 0 : urls.length;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        MyViewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
