/*
 * Fills a grid with one ImageView per folder path in data, each showing that folder's
 * "<name>_icon.png". Taps are reported to an ItemSelectedListener as adapter positions. The list
 * is held by reference, and setData swaps it and redraws every cell.
 */
package mask;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one grid cell per downloaded mask folder, with the folder's "<name>_icon.png", and reports
 * taps by adapter position.
 */
public class MaskDeleteListAdapter extends RecyclerView.Adapter<MaskDeleteListAdapter.MyViewHolder> {

    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    ItemSelectedListener itemSelectedListener;
    /**
     * Not copied, so the caller's later edits to the list show up after the next notify call.
     */
    ArrayList<String> data;
    private Context context;

    public MaskDeleteListAdapter(Context context, ArrayList<String> data) {
        this.context = context;
        this.data = data;
    }

    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ImageView imageView = new ImageView(context);
        // Gives four cells per row: a 400-px-wide parent yields 100x100 cells. Before layout the
        // parent's width is 0, so the cell falls back to MATCH_PARENT x WRAP_CONTENT.
        int size = viewGroup.getWidth() / 4;
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size > 0 ? size : ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MyViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String path = data.get(position);
        // For the path "/x/masks/cat", name is "cat" and the file read is
        // "/x/masks/cat/cat_icon.png". decodeFile returns null for a missing file, and a null
        // bitmap clears the cell's image.
        String name = new File(path).getName();
        ((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeFile(path + "/" + name + "_icon.png"));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the tapped item is no
            // longer in the adapter.
            itemSelectedListener.onItemSelected(getAdapterPosition());
        }
    }
}
