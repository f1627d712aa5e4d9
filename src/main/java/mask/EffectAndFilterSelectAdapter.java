/*
 * Feeds a RecyclerView with effect and filter entries from a list it shares with its caller by
 * reference. Each row gets an icon, decoded from a file for online entries or taken from a
 * resource id otherwise, and a progress indicator for loading entries. Clicks pass through
 * setClickPosition, which forwards a non-negative position to the registered listener. removeItem
 * edits the shared list itself, while addItem only signals that rows changed.
 */
package mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapter for the effect and filter item list.
 */
public class EffectAndFilterSelectAdapter extends RecyclerView.Adapter<EffectAndFilterSelectAdapter.ItemViewHolder> {

    /**
     * Default position of effect initially selected
     */
    private final int EFFECT_DEFAULT_CLICK_POSITION = 1;

    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Width handed to every item view created in onCreateViewHolder.
     */
    private int width;
    private ArrayList<EffectAndFilterItemView> itemList;

    public EffectAndFilterSelectAdapter(ArrayList<EffectAndFilterItemView> itemList, int w) {

        width = w;
        this.itemList = itemList;

        initItemsClickState();

    }

    public interface OnItemSelectedListener {

        /**
         * Called by {@link EffectAndFilterSelectAdapter} when a new item is selected
         *
         * @param itemPosition position of item that has been selected
         */
        void onItemSelected(int itemPosition);

    }

    /**
     * ViewHolder for effect item view.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        EffectAndFilterItemView mItemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            mItemView = (EffectAndFilterItemView) itemView;

        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        // Positions stay below the list size, so the modulo yields the position itself. An online
        // icon is read from path + "/" + label + "_icon.png", so path "/m" with label "cat" gives
        // "/m/cat_icon.png".
        if (itemList.get(position%itemList.size()).isFromOnline) {
            Bitmap bitmap = BitmapFactory.decodeFile(itemList.get(position%itemList.size()).path + "/" + itemList.get(position%itemList.size()).getLabel() + "_icon.png");
            holder.mItemView.setItemIconBitmap(bitmap);
        }
        else {
            holder.mItemView.setItemIcon(itemList.get(position%itemList.size()).resId);
        }

        // Progress shows only for a loading entry at position 8 or later that is not one of the
        // last two rows. With 12 items, positions 8 and 9 can show it, and positions 10 and 11
        // cannot.
        if (holder.getAdapterPosition() == position) {
            if (itemList.get(position).isLoading && holder.getAdapterPosition() >= 8 && holder.getAdapterPosition() != itemList.size()-2 && holder.getAdapterPosition() != itemList.size()-1) {
                holder.mItemView.mItemProgress.setVisibility(View.VISIBLE);
            }
            else {
                holder.mItemView.mItemProgress.setVisibility(View.GONE);
            }
        }

        // The click reports the holder's current position, which follows removals that do not
        // bind the row again.
        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClickPosition(holder.getAdapterPosition());
            }
        });

    }



    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ItemViewHolder(new EffectAndFilterItemView(parent.getContext(), width));

    }

    private void initItemsClickState() {
        setClickPosition(EFFECT_DEFAULT_CLICK_POSITION);
    }

    private void setClickPosition(int position) {
        // Negative positions, such as the -1 a holder reports when detached, are dropped, and
        // nothing is sent until a listener is set.
        if (position >= 0 && mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    void addItem(EffectAndFilterItemView item) {
        if(item.isFromOnline) {
            int i;
            for (i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).isFromOnline && item.path.compareTo(itemList.get(i).path) == 0) {
                    break;
                }
            }
        }
        // itemList is not changed here, so the shared list is expected to already hold the new
        // entry at index 8 before this insertion is reported.
        notifyItemInserted(8);

        notifyItemRangeChanged(8, itemList.size());
    }

    /**
     * Removes only the first online entry whose path equals the given path. Items that are not
     * online are ignored.
     */
    void removeItem(EffectAndFilterItemView item) {
        if(item.isFromOnline) {
            int i;
            for (i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).isFromOnline &&
                        itemList.get(i).path.equals(item.path)) {
                    itemList.remove(i);
                    // The index is reported after the removal so the RecyclerView drops the same
                    // row that left the list.
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }
}
