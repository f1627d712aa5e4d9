/*
 * Shows a four-column grid of downloaded mask folders and deletes the folder the user confirms.
 * The paths in data are rebuilt from the shared MaskHelper.sdIdList, each joined to the base
 * directory from MaskDetailFragment.getDirectory. A tap opens a dialog. A yes removes the folder
 * from disk, drops its id from sdIdList, rebuilds data for the adapter and informs the download
 * listener. sdIdList is saved to and restored from the instance state.
 */
package mask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.facearlib.R;

import java.io.File;
import java.util.ArrayList;

public class MaskDeleteFragment extends Fragment {

    MaskOnlineFragment.PatternDownloadListener patternDownloadListener;
    public void setPatternDownloadListener(MaskOnlineFragment.PatternDownloadListener l) {
        patternDownloadListener = l;
    }

    public static final String FRAGMENT_TAG = "MaskDeleteFragment";
    static final String TAG = "MaskDeleteFragment";

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private  MaskDeleteListAdapter myAdapter;
    private ArrayList<String> data = new ArrayList<>();
    Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater .inflate(R.layout.fragment_mask_delete, container, false);
        context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);

        createData();

        myAdapter = new MaskDeleteListAdapter(context, data);
        myAdapter.setItemSelectedListener(new MaskDeleteListAdapter.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The path is read from the adapter's own data, so it matches what the user saw
                // even if data was rebuilt.
                confirmDelete(myAdapter.data.get(position), position);
            }
        });

        recyclerView.setAdapter(myAdapter);

        View backButton = view.findViewById(R.id.button_pattern_online_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaskHelper.onBackPressed(getActivity());
            }
        });

        return view;
    }

    void createData(){
        data.clear();
        // A null or empty id list leaves data empty and the grid blank.
        if (MaskHelper.sdIdList != null && MaskHelper.sdIdList.size() > 0) {
            for (int i = 0; i < MaskHelper.sdIdList.size(); i++) {
                // The File's string form drops the trailing separator, so id "m1" yields the
                // storage root, the directory string, then "masks_v3/m1". getDirectory also
                // creates that base folder if it is missing.
                data.add(MaskDetailFragment.getDirectory(getActivity(), "") + "/"+ MaskHelper.sdIdList.get(i));
            }
        }
    }

    private void confirmDelete(final String item, final int position) {

        AlertDialog alertDialog = new AlertDialog.Builder(
                context).setMessage("Would you like to delete mask?")
                .setCancelable(true).setPositiveButton(
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                File f = new File(item);
                                if (f.exists()) {
                                    // Shared state changes only when the top-level delete
                                    // succeeds; otherwise the list and grid stay as they were.
                                    boolean isDeleted = deleteRecursive(f);
                                    if (isDeleted) {

                                        // Removing by position works because createData builds
                                        // data in the same order as sdIdList, so index i names the
                                        // same mask in both.
                                        MaskHelper.sdIdList.remove(position);

                                        createData();
                                        myAdapter.setData(data);

                                        // Called without a null check, so
                                        // setPatternDownloadListener must run before a deletion is
                                        // confirmed.
                                        patternDownloadListener.patternDeleted(item);
                                    }
                                }
                            }
                        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * Children are deleted first because a directory can only be deleted once it is empty. The
     * result reflects only the top-level delete, so a child that stays behind shows up as false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        return fileOrDirectory.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring overwrites the shared static list that every user of MaskHelper.sdIdList
            // sees.
            MaskHelper.sdIdList = savedInstanceState.getStringArrayList("sdList");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("sdList", MaskHelper.sdIdList);
    }


}
