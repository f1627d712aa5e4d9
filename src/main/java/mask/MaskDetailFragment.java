/*
 * Shows one mask's preview image, name and image grid, and downloads and unpacks its zip into the
 * shared masks folder. zipUrl, name, urlList and imageUrl are read when the view is built and
 * carried across recreation through the instance state. The first press of the download button
 * fetches the zip, unpacks it beside the download, and reports the folder and base name to the
 * listener once an icon entry is found. After that the same button pops the back stack instead.
 * Static helpers build storage paths and sort files newest first.
 */
package mask;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elvalia.facearlib.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class MaskDetailFragment extends Fragment {

    MaskOnlineFragment.PatternDownloadListener patternDownloadListener;
    public void setPatternDownloadListener(MaskOnlineFragment.PatternDownloadListener l) {
        patternDownloadListener = l;
    }

    public static final String FRAGMENT_TAG = "MaskDetailFragment";
    static final String TAG = "PatternDetailAdapter";

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    MaskDetailGridAdapter myAdapter;
    Context context;
    String zipUrl;
    TextView textView;
    String name = "";
    static final String folderName = "/masks_v3/";
    ProgressBar progressBar;
    View downloadButton;
    /**
     * True means the download button starts a download; false means it leaves this screen.
     */
    boolean downloadMode = true;
    String imageUrl;
    /**
     * Image addresses shown in the grid; restored in onCreate before the adapter is built.
     */
    String urlList[];
    View progressBarContainer;


    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // One listener serves both buttons, so it branches on the clicked view's id.
            if (id == R.id.button_pattern_download) {
                if (downloadMode) {
                    zipDownload(context, zipUrl, "");
                } else {
                    removeSelf();
                }
            } else if (id == R.id.button_pattern_detail_back) {
                getActivity().onBackPressed();
            }

        }


    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater .inflate(R.layout.fragment_mask_detail, container, false);
        context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_pattern_detail);

        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);

        myAdapter = new MaskDetailGridAdapter(context, urlList);
        recyclerView.setAdapter(myAdapter);

        if (imageUrl != null) {

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view_pattern_detail);
            Uri uri = Uri.parse(imageUrl);

            Picasso.with(context)
                    .load(uri)
                    .into(imageView);

            TextView textViewName = (TextView) view.findViewById(R.id.text_view_name_pattern_detail);
            textViewName.setText(name);
        }

        textView = (TextView) view.findViewById(R.id.text_view_pattern_download);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_pattern_download);

        downloadButton = view.findViewById(R.id.button_pattern_download);
        downloadButton.setOnClickListener(myOnClickListener);

        progressBarContainer = view.findViewById(R.id.pattern_detail_progress_container);

        View buttonBack = view.findViewById(R.id.button_pattern_detail_back);
        buttonBack.setOnClickListener(myOnClickListener);

        return view;
    }

    void removeSelf() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        int i;
        // Pending transactions run first so the count includes them. At most two entries are
        // popped: a count of 5 pops 2, and a count of 1 pops 1.
        fm.executePendingTransactions();
        int size = fm.getBackStackEntryCount();
        if (size > 2) {
            size = 2;
        }
        for (i = 0; i < size; i++) {
            fm.popBackStack();
        }
    }

    public void zipDownload(Context context, final String url, String folderId) {

        // The success, failure and missing-folder branches restore these views; with a null
        // context they stay as set here.
        downloadButton.setVisibility(View.INVISIBLE);
        progressBarContainer.setVisibility(View.VISIBLE);
        if (context != null) {

            // The name is everything after the last '/', so "a/b/cat.zip" gives "cat.zip". A URL
            // with no '/' is used whole.
            final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            // An empty folderId places the file directly in the masks_v3 folder.
            File f = getFilePath(fileName, context, folderId);
            // getDirectory creates only the last folder level, so the download goes ahead only
            // when that folder exists.
            if (f != null && f.getParentFile().isDirectory()) {
                LIRestClient.downloadFile(url, null, new FileAsyncHttpResponseHandler(f) {
                    @Override
                    public void onProgress(final long bytesWritten, final long totalSize) {
                        if (totalSize > 0) {
                            // For example, 512 of 2048 bytes gives 25. An unknown total of zero or
                            // less skips the update, which avoids dividing by zero.
                            int progress = (int) (100.0f * (float) bytesWritten / (float) totalSize);
                            progressBar.setProgress(progress);
                            textView.setText(progress + "%");
                        }
                    }

                    @Override
                    public void onSuccess(int code, Header[] headers, File file) {


                        String path = file.getAbsolutePath();

                        // The folder keeps its trailing separator so unpackZip can append entry
                        // names directly.
                        String folder = path.substring(0, path.lastIndexOf(File.separator) + 1);

                        String icon = unpackZip(folder, fileName);
                        // The text before the first dot is the mask name, so both "cat.zip" and
                        // "cat.v2.zip" give "cat".
                        String[] name = fileName.split("\\.");
                        String result = name[0];
                        // icon is null both when unpacking failed and when no entry name contains
                        // "icon"; in either case the listener is not told.
                        if (icon != null && patternDownloadListener != null)
                            patternDownloadListener.patternDownloaded(folder, result, true);
                        if (icon != null)
                            downloadButton.setBackgroundResource(R.drawable.selector_pattern_downloaded);
                        downloadButton.setVisibility(View.VISIBLE);
                        progressBarContainer.setVisibility(View.INVISIBLE);
                        // Once the mask is unpacked the button removes this screen; until then it
                        // downloads again.
                        downloadMode = icon == null;
                    }

                    @Override
                    public void onFailure(int code, Header[] headers, Throwable e, File file) {
                        downloadButton.setVisibility(View.VISIBLE);
                        progressBarContainer.setVisibility(View.INVISIBLE);
                        // Any failure returns the button to download mode so the user can retry.
                        downloadMode = true;
                    }



                });
            } else {
                // Without the folder nothing is downloaded, so the button comes back for a retry.
                downloadButton.setVisibility(View.VISIBLE);
                progressBarContainer.setVisibility(View.INVISIBLE);
            }

        }
    }

    //opens zip, unpacks all files and returns icon path
    private String unpackZip(String path, String zipName)
    {
        // Holds the last entry whose name contains "icon". An IOException returns null even when
        // some files were already written.
        String iconPath = null;
        try (InputStream is = new FileInputStream(path + zipName);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is)))
        {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;



            File baseFolder = new File(path);

            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                // Entries that resolve outside the base folder, such as "../x", are skipped. An
                // IOException from the check ends the whole unpack with null.
                if (!isInsideFolder(baseFolder, new File(path + filename))) {
                    continue;
                }
                if(filename.contains("icon"))
                    iconPath = path + filename;

                // directory entries are created instead of written
                if (ze.isDirectory()) {
                    File fmd = new File(path +  filename);
                    fmd.mkdirs();
                    continue;
                }

                // The parent folder of a file entry must already exist, from an earlier directory
                // entry or the base folder; otherwise opening the stream throws and the unpack
                // returns null.
                try (FileOutputStream fout = new FileOutputStream(path + filename))
                {
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return iconPath;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the prefix test.
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended so a sibling like "/s/masks_v3x" is not taken as inside
        // "/s/masks_v3".
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }



    /**
     * Returns null when the context is null or no directory could be built. The file itself is not
     * created here.
     */
    public static File getFilePath(String filename, Context context, String folderId) {
        File file = null;
        if (context != null) {
            File newfile = getDirectory(context, folderId);
            if (newfile != null) {
                file = new File(newfile, filename);
            }
        }

        return file;
    }

    /**
     * mkdir creates only the last level, and the File is returned even when creation fails.
     * Callers such as zipDownload check that it is a directory.
     */
    public static File getDirectory(Context context, String folderId) {
        File filesDir;
        if (context == null) {
            return null;
        } else {
            filesDir = new File(Environment.getExternalStorageDirectory().toString()
                    + context.getString(R.string.directory)
                    + "masks_v3"
                    + File.separator
                    + folderId );
            if (!filesDir.exists()) {
                filesDir.mkdir();
            }
            return filesDir;
        }
    }

    /**
     * Newest first. Files with equal times keep their relative order, because Arrays.sort on
     * objects is stable.
     */
    public static void sortFiles(File[] files) {
        //sort files according to last modified in descending order
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Explicit comparisons avoid the overflow that narrowing a subtraction of long
                // times to int could cause.
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            zipUrl = savedInstanceState.getString("zipUrl");
            name = savedInstanceState.getString("name");
            urlList = savedInstanceState.getStringArray("urlList");
            imageUrl = savedInstanceState.getString("imageUrl");
            // The adapter is normally built later in onCreateView from the restored urlList, so it
            // is updated here only if it already exists.
            if (myAdapter != null && urlList != null) {
                myAdapter.setData(urlList);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the values onCreateView needs, so a recreated fragment shows the same mask.
        outState.putString("zipUrl", zipUrl);
        outState.putString("name", name);
        outState.putStringArray("urlList", urlList);
        outState.putString("imageUrl", imageUrl);
    }


}
