package mask;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.elvalia.facearlib.R;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Shows one grid cell per online mask and reports taps by adapter position.
 */
public class MaskOnlineListAdapter extends RecyclerView.Adapter<MaskOnlineListAdapter.MyViewHolder> {

    ItemSelectedListener itemSelectedListener;

    /**
     * Starts empty so getItemCount works before any data is given.
     */
    List<MaskOnlineListItem> data = Collections.emptyList();
    private LayoutInflater inflater;

    public MaskOnlineListAdapter(Context context, List<MaskOnlineListItem> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;

    }

    //item clickListener
    public interface ItemSelectedListener {
        void onItemSelected(int itemIndex);
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setData(final List<MaskOnlineListItem> data) {
        // A Handler made here uses the calling thread's Looper. setData must run on a Looper
        // thread, and the list is swapped and refreshed together on that looper's next pass, so
        // layouts until then still see the list the rows were bound from.
        Handler mainHandler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MaskOnlineListAdapter.this.data = data;
                notifyDataSetChanged();
            }
        };
        mainHandler.post(r);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.mask_online_row_layout, viewGroup, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        MaskOnlineListItem current = data.get(position);
        // The item keeps this row's views so download callbacks in MaskOnlineFragment can update
        // progress and the button. The item the row showed before lets them go, and the row
        // shows the state of the item it shows now.
        if (myViewHolder.item != null && myViewHolder.item != current) {
            myViewHolder.item.setProgressView(null);
            myViewHolder.item.setDownloadButton(null);
        }
        myViewHolder.item = current;
        data.get(position).setProgressView(myViewHolder.progressView);
        data.get(position).setDownloadButton(myViewHolder.downloadButton);
        myViewHolder.progressView.setVisibility(current.isDownloading ? View.VISIBLE : View.INVISIBLE);
        myViewHolder.downloadButton.setVisibility(current.isDownloading || current.isDownloaded ? View.INVISIBLE : View.VISIBLE);

        Uri uri = Uri.parse(current.imageUrl);

        Context context = myViewHolder.maskImage.getContext();
        // The placeholder is shown until Picasso has loaded the image.
        Picasso.with(context).load(uri).placeholder(R.drawable.pattern_place_holder).into(myViewHolder.maskImage);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView maskImage;
        CircleProgressView progressView;
        TextView downloadButton;
        MaskOnlineListItem item;

        public MyViewHolder(View itemView) {
            super(itemView);
            maskImage = (ImageView) itemView.findViewById(R.id.pattern_online_image_view);
            progressView = (CircleProgressView) itemView.findViewById(R.id.circle_progressbar);
            downloadButton = (TextView) itemView.findViewById(R.id.download_button_item);

            itemView.setOnClickListener(this);
        }

        //sendIndex-itemIndex
        @Override
        public void onClick(View v) {
            // setItemSelectedListener must be called before the first click.
            itemSelectedListener.onItemSelected(getAdapterPosition());
        }
    }

}
