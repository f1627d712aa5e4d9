/*
 * Builds the local mask list and links it to the online mask screens. The constructor empties the
 * shared sdIdList and gives a download listener to any restored online fragment. It then scans the
 * mask directory, and each entry not already in the item list becomes an item view. That view is
 * added to both the list and the adapter, and its name is recorded in sdIdList so the online
 * catalog hides it. Folders with a .dat file but no frame PNG have their frames extracted through
 * FFmpeg, whose callbacks set the item's isLoading flag. Later downloads and deletions arrive
 * through the listener from getPatternListener and are passed on to MaskListener.
 */
package mask;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.elvalia.facearlib.R;

import java.io.File;
import java.util.ArrayList;

public class MaskHelper {
    public static final String TAG = "MaskHelper";

    /**
     * The caller owns this list. Scanned entries are inserted at index 8, so it must already hold
     * at least eight items. FFmpeg callbacks search it by label.
     */
    private ArrayList<EffectAndFilterItemView> itemList;
    private MaskListener maskListener;
    private EffectAndFilterSelectAdapter maskAdapter;
    private int width;
    private Activity activity;
    /**
     * Holds the last path segment of each mask already on storage. MaskOnlineFragment filters its
     * catalog by this list and saves and restores it with its own state. Building a MaskHelper
     * empties the list before the scan refills it.
     */
    static ArrayList<String> sdIdList = new ArrayList<>();

    /**
     * Receives each mask added or removed through the online screens, after the adapter has been
     * updated.
     */
    public interface MaskListener {
        void maskDownloaded(EffectAndFilterItemView maskObject);

        void maskDeleted(EffectAndFilterItemView maskObject);
    }

    public MaskHelper(FragmentActivity activity, MaskListener listener, EffectAndFilterSelectAdapter adapter, ArrayList<EffectAndFilterItemView> maskList, int width) {
        this.maskListener = listener;
        sdIdList = new ArrayList<>();

        // A fragment that the FragmentManager restores after recreation has no listener, so it
        // gets a fresh one tied to this helper.
        MaskOnlineFragment fragment = (MaskOnlineFragment) activity.getSupportFragmentManager().findFragmentByTag(MaskOnlineFragment.FRAGMENT_TAG);
        if (fragment != null)
            fragment.setPatternDownloadListener(getPatternListener());

        this.activity = activity;
        this.width = width;
        this.itemList = maskList;
        this.maskAdapter = adapter;
        // Runs last because the scan reads width, itemList and maskAdapter, which are set just
        // above.
        addPatternIconsFromSdCard(activity.getApplicationContext());
    }

    private void addPatternIconsFromSdCard(Context context) {
        File iconDir = MaskDetailFragment.getDirectory(context, "");
        File[] iconList = iconDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // added.
        if (iconList != null && iconList.length > 0) {

            MaskDetailFragment.sortFiles(iconList);
            for (int i = 0; i < iconList.length; i++) {

                boolean alreadyHave = false;
                // The comparison starts at index 3, so the first three list entries never match.
                // An entry matches if its label equals the file name with or without a .png or
                // .jpg suffix: label 'cat' matches 'cat', 'cat.png' and 'cat.jpg'.
                for (int j = 3; j < itemList.size(); j++) {
                    if (iconList[i].getName().equals(itemList.get(j).getLabel())
                            || iconList[i].getName().equals(itemList.get(j).getLabel() + ".png")
                            || iconList[i].getName().equals(itemList.get(j).getLabel() + ".jpg")) {
                        alreadyHave = true;
                        break;
                    }
                }

                if (alreadyHave)
                    continue;
                // Any entry whose absolute path contains ".obj", ".txt" or ".zip" anywhere, or whose
                // name is hidden (the asset copy's ".nomedia"), is not shown as an icon.
                if (iconList[i].getName().startsWith(".") || iconList[i].getAbsolutePath().contains(".obj") || iconList[i].getAbsolutePath().contains(".txt") || iconList[i].getAbsolutePath().contains(".zip"))
                    continue;

                EffectAndFilterItemView icon = new EffectAndFilterItemView(context, width);
                icon.path = iconList[i].getAbsolutePath();

                // A folder's label is the part of its path after the last '/', so '/sd/m/cat'
                // gives 'cat'. Plain files are not given a label here.
                if (iconList[i].isDirectory()) {
                    icon.setLabel(iconList[i].getAbsolutePath().substring(iconList[i].getAbsolutePath().lastIndexOf("/") +1,iconList[i].getAbsolutePath().length()));


                    File[] maskFiles = iconList[i].listFiles();
                    // A folder with two or fewer entries is skipped entirely: it is neither shown
                    // nor recorded in sdIdList.
                    if (maskFiles.length <= 2) {
                        continue;
                    }
                    // A PNG whose name lacks '_icon' counts as an already extracted frame. Finding
                    // one clears isLoading, so no extraction runs.
                    for (int j = 0; j < maskFiles.length; j++) {
                        if (maskFiles[j].getName().contains("png") && !maskFiles[j].getName().contains("_icon")) {
                            icon.isLoading = false;
                            break;
                        }
                    }
                    if (icon.isLoading) {
                        for (int k = 0; k < maskFiles.length; k++) {
                            // Each .dat file is decoded into PNGs beside it. '/m/cat/anim.dat'
                            // gives the pattern '/m/cat/anim%d.png', which FFmpeg fills as
                            // anim1.png, anim2.png and so on.
                            if (maskFiles[k].getAbsolutePath().endsWith(".dat")) {
                                String framePrefix = maskFiles[k].getAbsolutePath().substring(0, maskFiles[k].getAbsolutePath().length()-4);
                                runFFMPEG(maskFiles[k].getAbsolutePath(), framePrefix + "%d.png", icon.getLabel(), context);
                            }
                        }
                    }
                }

                // patternDownloaded marks downloaded masks the same way, so scanned and downloaded
                // items carry the same flag.
                icon.isFromOnline = true;

                MaskOnlineFragment.addToSdList(sdIdList, icon.path);

                // Index 8 is fixed, so each newly scanned icon goes ahead of those inserted before
                // it. With files A then B, B ends at index 8 and A at index 9.
                itemList.add(8, icon);
                maskAdapter.addItem(icon);
            }
        }
    }

    // Extracts the frames of the .dat video into numbered PNG files
    private void runFFMPEG(String path, String outPath, final String lbl, Context context) {
        // Callbacks look the item up in itemList by label and change the first match only. Only
        // isLoading changes, and progress and failure messages are just printed.
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // -r 30 and -c:v libvpx-vp9 come before -i, so they apply to the input: the .dat file
            // is read as VP9 video at 30 frames per second.
            String[] command = {"-r", "30", "-c:v", "libvpx-vp9", "-i", path, outPath};
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    for (EffectAndFilterItemView item : itemList) {
                        if (item.getLabel().equals(lbl)) {
                            item.isLoading = true;
                            break;
                        }
                    }
                }

                @Override
                public void onProgress(String message) {
                    System.out.println(message);
                }

                @Override
                public void onFailure(String message) {
                    System.out.println(message);
                }

                @Override
                public void onSuccess(String message) {
                    for (EffectAndFilterItemView item : itemList) {
                        if (item.getLabel().equals(lbl)) {
                            item.isLoading = false;
                            break;
                        }
                    }
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // FFmpeg runs one command at a time: this extraction is tried again until the running
            // one has ended.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // The retry runs on the main thread's looper, whichever thread made the first
                    // call.
                    runFFMPEG(path, outPath, lbl, context);
                }
            }, 1000);
        }
    }

    /**
     * Shows the online catalog in pattern_fragment_container, first raising the container above
     * its siblings. A fragment found by tag is reused and either added or shown; otherwise a new
     * one is added with a back-stack entry. Commits run later, so the listener set at the end is
     * in place before the fragment's view is created.
     */
    public void patternDownloadClicker(FragmentActivity activity) {
        View v = activity.findViewById(R.id.pattern_fragment_container);
        v.bringToFront();

        FragmentManager fm = activity.getSupportFragmentManager();

        MaskOnlineFragment fragment = (MaskOnlineFragment) fm.findFragmentByTag(MaskOnlineFragment.FRAGMENT_TAG);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new MaskOnlineFragment();
            if (!fragment.isAdded()) {
                ft.add(R.id.pattern_fragment_container, fragment, MaskOnlineFragment.FRAGMENT_TAG);
                ft.addToBackStack(MaskOnlineFragment.FRAGMENT_TAG);
                ft.commitAllowingStateLoss();
            } else {
                ft.show(fragment).commitAllowingStateLoss();
            }
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            if (!fragment.isAdded()) {
                ft.addToBackStack(MaskOnlineFragment.FRAGMENT_TAG);
                ft.add(R.id.pattern_fragment_container, fragment, MaskOnlineFragment.FRAGMENT_TAG).commitAllowingStateLoss();
            } else {
                ft.show(fragment).commitAllowingStateLoss();
            }
        }

        fragment.setPatternDownloadListener(getPatternListener());
    }

    /**
     * Closes the topmost visible mask screen, checking delete, then detail, then online, and
     * removes at most one per call. Returns false when none is visible, so the caller can handle
     * back itself.
     */
    public static boolean onBackPressed(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        MaskOnlineFragment maskOnlineFragment = (MaskOnlineFragment) fm.findFragmentByTag(MaskOnlineFragment.FRAGMENT_TAG);
        MaskDetailFragment maskDetailFragment = (MaskDetailFragment) fm.findFragmentByTag(MaskDetailFragment.FRAGMENT_TAG);
        MaskDeleteFragment maskDeleteFragment = (MaskDeleteFragment) fm.findFragmentByTag(MaskDeleteFragment.FRAGMENT_TAG);
        if (maskDeleteFragment != null && maskDeleteFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskDeleteFragment);
            ft.commitAllowingStateLoss();
        } else if (maskDetailFragment != null && maskDetailFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskDetailFragment);
            ft.commitAllowingStateLoss();
        } else if (maskOnlineFragment != null && maskOnlineFragment.isVisible()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(maskOnlineFragment);
            ft.commitAllowingStateLoss();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Connects the online fragment to this helper. Downloads become new adapter items and sdIdList
     * entries, deletions remove the matching item, and both are forwarded to maskListener.
     */
    private MaskOnlineFragment.PatternDownloadListener getPatternListener() {
        return new MaskOnlineFragment.PatternDownloadListener() {
            @Override
            public void patternDownloaded(String path, String label, boolean notExist) {
                // With no adapter the event is dropped, and maskListener is not called either.
                if (maskAdapter != null) {

                    EffectAndFilterItemView p = new EffectAndFilterItemView(activity.getApplicationContext(), width);
                    // The download path ends with a separator, so '/sd/masks_v3/' plus 'cat' gives
                    // '/sd/masks_v3/cat'.
                    p.path = path + label;
                    p.setLabel(label);
                    p.isFromOnline = true;
                    p.isLoading = false;
                    // notExist is false when the user taps a mask already downloaded. The item is
                    // then only passed to maskListener and is not added again.
                    if (notExist)
                        maskAdapter.addItem(p);

                    if (p.isFromOnline && notExist)
                        MaskOnlineFragment.addToSdList(sdIdList, p.path);

                    maskListener.maskDownloaded(p);
                }
            }

            @Override
            public void patternDeleted(String path) {
                // A deletion carries only a path, so a fresh item is built for removeItem. Its
                // label is taken after the last '/', so '/sd/masks_v3/cat' gives 'cat'.
                EffectAndFilterItemView p = new EffectAndFilterItemView(activity.getApplicationContext(), width);
                p.path = path;
                p.setLabel(path.substring(path.lastIndexOf("/") + 1, path.length()));
                p.isFromOnline = true;

                maskAdapter.removeItem(p);
                maskListener.maskDeleted(p);
            }

            @Override
            public void patternDownloadError() {

            }
        };
    }
}
