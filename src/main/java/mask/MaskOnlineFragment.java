/*
 * Shows the downloadable mask catalog as a four-column grid and downloads the mask a user taps.
 * onCreateView reads list.txt into onlinePatternList as image-URL and zip-URL pairs. It keeps only
 * entries whose zip URL contains no name from MaskHelper.sdIdList. Tapping an entry downloads its
 * zip into masks_v3 on external storage, unpacks it there, deletes the archive and reports the
 * folder to patternDownloadListener. The delete screen and a detail screen report back through
 * deleteListener and detailListener, which rebuild the grid and forward the event. sdIdList is
 * saved in and restored from the instance state.
 */
package mask;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class MaskOnlineFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MaskOnlineListAdapter myAdapter;

    private ArrayList<MaskOnlineListItem> maskList;

    Context context;
    static final String TAG = "MaskOnlineFragment";
    /**
     * This list is static, so every instance shares it. readFile clears and refills it, and
     * getMaskData reads it.
     */
    static List<List<String>> onlinePatternList = new ArrayList<>();
    /**
     * MaskHelper sets this listener. selectMask and the child listeners call it directly, so it
     * must be set before the user taps or a child screen reports.
     */
    PatternDownloadListener patternDownloadListener;
    public static final String FRAGMENT_TAG = "MaskOnlineFragment";
    int detail_layout_id;

    public void setPatternDownloadListener(PatternDownloadListener patternDownloadListener) {
        this.patternDownloadListener = patternDownloadListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate et layout
        View view = inflater.inflate(R.layout.fragment_mask_online, container, false);
        context = view.getContext();

        //bindingRecyclerViews
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);

        // The list is read on the main thread each time the view is created. A missing or
        // unreadable file leaves the catalog empty.
        String listPath = FaceCameraActivity.maskAndGlassesPath + "masks_v3/list.txt";
        readFile(listPath);
        maskList = getMaskData();

        //bindingListAdapter
        myAdapter = new MaskOnlineListAdapter(context, maskList);
        myAdapter.setItemSelectedListener(new MaskOnlineListAdapter.ItemSelectedListener() {
            @Override
            public void onItemSelected(int itemIndex) {

                // The index comes from getAdapterPosition, so it refers to the adapter's current
                // data, which setData swaps.
                selectMask(myAdapter.data.get(itemIndex));
            }
        });
        recyclerView.setAdapter(myAdapter);

        final View backButton = view.findViewById(R.id.button_pattern_online_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaskHelper.onBackPressed(getActivity());
            }
        });

        View delete = view.findViewById(R.id.button_pattern_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDeleteFragment();
            }
        });

        // Child fragments restored after recreation have lost their listeners, so they are given
        // this instance's listeners again.
        MaskDeleteFragment deleteFragment = (MaskDeleteFragment) getFragmentManager().findFragmentByTag(MaskDeleteFragment.FRAGMENT_TAG);
        if (deleteFragment != null)
            deleteFragment.setPatternDownloadListener(deleteListener);
        MaskDetailFragment detailFragment = (MaskDetailFragment) getFragmentManager().findFragmentByTag(MaskDetailFragment.FRAGMENT_TAG);
        if (detailFragment != null)
            detailFragment.setPatternDownloadListener(detailListener);

        return view;
    }

    PatternDownloadListener detailListener = new PatternDownloadListener() {
        @Override
        public void patternDownloaded(String path, String label, boolean isNewItem) {
            // Marking the mask as stored first makes getMaskData drop it from the rebuilt list.
            addToSdList(MaskHelper.sdIdList, path + label);
            maskList = getMaskData();
            myAdapter.setData(maskList);
            // Always passes true, so MaskHelper adds the item to its adapter and records it.
            patternDownloadListener.patternDownloaded(path, label, true);
        }

        @Override
        public void patternDownloadError() {

        }

        @Override
        public void patternDeleted(String path) {

        }


    };

    /**
     * On a deletion, rebuilds the grid from onlinePatternList and sdIdList, then passes the path
     * to MaskHelper, which removes the item from its adapter.
     */
    PatternDownloadListener deleteListener = new PatternDownloadListener() {
        @Override
        public void patternDownloaded(String path, String label, boolean isNewItem) {

        }

        @Override
        public void patternDownloadError() {

        }

        @Override
        public void patternDeleted(String path) {
            maskList = getMaskData();
            myAdapter.setData(maskList);
            patternDownloadListener.patternDeleted(path);
        }
    };

    //readTextFiles
    private void readFile(String pathTxt) {
        // Cleared first, so a re-read replaces the list instead of adding to it. Only lines with
        // exactly two comma-separated fields are kept, image URL first and zip URL second.
        // 'a.png,a.zip' is kept, while 'a,b,c' and 'a.png,' are skipped because split drops the
        // trailing empty field.
        onlinePatternList.clear();
        try (InputStream inputStream = new FileInputStream(pathTxt);
             BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            do {
                line = buffreader.readLine();
                if (line != null) {
                    ArrayList<String> item = new ArrayList<>();
                    String[] splittedStr = line.split(",");
                    if (splittedStr.length == 2) {
                        item.add(splittedStr[0]);
                        item.add(splittedStr[1]);
                        onlinePatternList.add(item);
                    }
                }
            } while (line != null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void selectMask(MaskOnlineListItem item) {

        // An idle entry starts a download, and a downloaded one is reported again with notExist
        // false. A tap during a download does nothing.
        if (!item.isDownloading && !item.isDownloaded) {
            item.isDownloading = true;
            zipDownload(context, "", item);
        } else if (item.isDownloaded) {
            patternDownloadListener.patternDownloaded(item.path, item.label, false);
        }
    }


    /**
     * Builds the external-storage root, the directory string resource, 'masks_v3', a separator and
     * iconPath, then puts fileName under it. Returns null when context is null.
     */
    public static File getFilePath(String fileName, Context context, String iconPath) {
        File file = null;
        if (context != null) {
            file = new File(Environment.getExternalStorageDirectory().toString()
                    + context.getString(R.string.directory) + "masks_v3" + File.separator + iconPath);
            if (file != null)
                file = new File(file, fileName);
        }
        return file;
    }

    public void zipDownload(Context context, String iconPath, MaskOnlineListItem item) {
        if (context != null) {
            // The zip's file name is the last segment of the URL, so '.../m/cat.zip' gives
            // 'cat.zip'.
            final String fileName = item.zipUrl.substring(item.zipUrl.lastIndexOf('/') + 1, item.zipUrl.length());
            final File file = getFilePath(fileName, context, iconPath);
            // The target folder is not created here. If it is missing, nothing is downloaded and a
            // later tap tries again.
            if (file == null || !file.getParentFile().isDirectory()) {
                item.isDownloading = false;
                return;
            }
            // Callbacks reach the row through the item's view fields, which the adapter attaches
            // and clears as rows are rebound.
            LIRestClient.downloadFile(item.zipUrl, null, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // The views are null once the row shows another mask.
                    if (item.progressView == null)
                        return;
                    item.progressView.setVisibility(View.VISIBLE);
                    item.downloadButton.setVisibility(View.INVISIBLE);
                    if (totalSize > 0) {
                        // For example, 512 of 2048 bytes gives 25. When the size is unknown (0 or
                        // less), the ring keeps its last value.
                        int percentage = (int) (bytesWritten * 100.0f / totalSize);
                        item.progressView.setValue(percentage);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    item.isDownloading = false;

                    String absPath = file.getAbsolutePath();
                    // path keeps the trailing separator, so '/sd/masks_v3/cat.zip' gives
                    // '/sd/masks_v3/'. The zip is unpacked there.
                    String path = absPath.substring(0, absPath.lastIndexOf(File.separator) + 1);
                    String lastFile = unpackZip(path, fileName);
                    // An archive that unpacks to nothing leaves the item ready to download again.
                    item.isDownloaded = lastFile != null;
                    // The label is the name before '.zip', so 'cat.zip' gives 'cat'. It is stored
                    // on the item so a later tap can report the mask again through selectMask.
                    String lbl = fileName.split(".zip")[0];

                    item.path = path;
                    item.label = lbl;

                    if (lastFile != null && patternDownloadListener != null)
                        patternDownloadListener.patternDownloaded(path, lbl, true);

                    // The archive is deleted whether or not unpacking succeeded.
                    File del = new File(absPath);
                    if (del != null)
                        del.delete();

                    // After a successful unpack the button stays hidden; otherwise it shows again.
                    if (item.progressView != null) {
                        item.progressView.setVisibility(View.INVISIBLE);
                        item.downloadButton.setVisibility(item.isDownloaded ? View.INVISIBLE : View.VISIBLE);
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // Both flags are cleared, so the next tap starts a fresh download.
                    item.isDownloading = false;
                    item.isDownloaded = false;
                    if (item.progressView != null) {
                        item.downloadButton.setVisibility(View.VISIBLE);
                        item.progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Extracts every entry of path + zipname into path. Returns path plus the last entry name
     * read, or null if the archive has no entries or any read or write fails. lastfile is set
     * before the folder check, so a skipped last entry still counts. File entries are written
     * straight to path + name, so their folders must already exist, for example from an earlier
     * directory entry; otherwise FileOutputStream throws and the result is null.
     */
    private String unpackZip(String path, String zipname) {
        String lastfile = null;
        try (InputStream is = new FileInputStream(path + zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            String filename;
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            String targetDir = new File(path).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                lastfile = path + filename;
                // Skip entries that would be written outside the target folder
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                try (FileOutputStream fout = new FileOutputStream(path + filename)) {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                }
                zis.closeEntry();
            }

            return lastfile;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Matches by substring: a stored name 'cat' hides any zip URL containing it, such as
     * '.../cat.zip'. A null or empty list hides nothing.
     */
    boolean checkSdList(String url) {
        boolean exists = false;
        if (MaskHelper.sdIdList != null && !MaskHelper.sdIdList.isEmpty()) {
            for (String id : MaskHelper.sdIdList) {
                if (url.contains(id)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    //createMaskData
    private ArrayList<MaskOnlineListItem> getMaskData() {

        // Also replaces the maskList field as a side effect.
        maskList = new ArrayList<MaskOnlineListItem>();
        // Makes a new item for each catalog pair not already on storage, so download flags from
        // earlier items are not carried over.
        for (int i = 0; i < onlinePatternList.size(); i++) {
            if (!checkSdList(onlinePatternList.get(i).get(1)))
                maskList.add(new MaskOnlineListItem(onlinePatternList.get(i).get(0), onlinePatternList.get(i).get(1)));
        }
        return maskList;
    }

    /**
     * Stores only the last path segment and skips it if an equal string is already stored.
     * '/sd/masks_v3/cat' adds 'cat' once, however often it is called.
     */
    public static void addToSdList(ArrayList<String> list, String path) {
        String item = path.substring(path.lastIndexOf("/") + 1, path.length());
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).compareTo(item) == 0)
                return;

        list.add(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared list is replaced by the saved one only when the fragment is recreated. A
        // missing key gives null, which becomes an empty list.
        if (savedInstanceState != null) {
            MaskHelper.sdIdList = savedInstanceState.getStringArrayList("sdList");
            if (MaskHelper.sdIdList == null)
                MaskHelper.sdIdList = new ArrayList<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved here so that onCreate can restore the shared list after recreation.
        savedInstanceState.putStringArrayList("sdList", MaskHelper.sdIdList);
    }

    public interface PatternDownloadListener {
        /**
         * notExist tells whether the mask is new to storage. MaskHelper adds it to its adapter and
         * to sdIdList only then.
         */
        public void patternDownloaded(String path, String label, boolean notExist);

        public void patternDownloadError();

        public void patternDeleted(String path);
    }

    /**
     * Puts the delete screen over the same container with a back-stack entry and gives it
     * deleteListener, which onCreateView attaches again after recreation.
     */
    void createDeleteFragment() {
        MaskDeleteFragment nextFrag = new MaskDeleteFragment();
        nextFrag.setPatternDownloadListener(deleteListener);

        getFragmentManager().beginTransaction()
                .add(R.id.pattern_fragment_container, nextFrag, MaskDeleteFragment.FRAGMENT_TAG)
                .addToBackStack(MaskDeleteFragment.FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

}
