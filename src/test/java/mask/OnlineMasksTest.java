/*
 * Runs FaceCameraActivity's downloadable masks against a local HttpServer that serves an in-memory
 * path-to-bytes map and records each requested path. Before each test it seeds the masks folder
 * and launches the activity. It then waits for list.txt, async tasks and ffmpeg so each test
 * starts settled. Tests tap the grid, detail and delete screens and check files on disk, the
 * activity's strip, view visibility, worn animation objects and the process's open file
 * descriptors. After each test it tears down the activity, waits again, resets the static mask
 * lists and stops the server.
 */
package mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.R;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.Waits;
import com.elvalia.facearlib.renderer.AnimationObject;
import com.elvalia.facearlib.renderer.AnimationObjectHolder;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * The AR camera's downloadable masks against a mask server on 127.0.0.1 (the mask.server setting).
 * Its list.txt names "owl", already on the device, "bee", animated by a VP9 .dat whose frames
 * ffmpeg extracts, and "moth", with a PNG frame. Native graphics: the sandbox of the other tests
 * that load the JNI library "filter" (a JVM loads it into one class loader only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineMasksTest {
    /**
     * The mask.server property must be set; URI.create on a null value throws, so the class would
     * fail to initialise.
     */
    private static final String BASE = System.getProperty("mask.server");
    /**
     * The server matches on request paths, so served keys and asked entries start with ROOT, while
     * URLs written into list.txt use the full BASE.
     */
    private static final String ROOT = URI.create(BASE).getPath();
    /**
     * Maps a request path to its body; it is concurrent because the server's threads read it while
     * tests swap bodies.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Holds every requested path in arrival order; it is copy-on-write so tests can read it while
     * handler threads append.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<FaceCameraActivity> controller;
    private FaceCameraActivity activity;
    private File masks;

    @Before
    public void launchAgainstTheServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BASE).getPort()), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Connection", "close");
            // A missing path gets a 404 with no body (length -1); a known path gets a 200 with its
            // exact length. Connection: close stops connections from being reused between
            // requests.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        StringBuilder list = new StringBuilder();
        for (String label : new String[]{"owl", "bee", "moth"}) {
            // Each list line is a preview URL, a comma and a zip URL. Every label's preview is
            // served, but only bee's and moth's zips are.
            list.append(BASE + "/img/" + label + ".png," + BASE + "/zip/" + label + ".zip\n");
            served.put(ROOT + "/img/" + label + ".png", png());
        }
        served.put(ROOT + "/masks_v3/list.txt", list.toString().getBytes(StandardCharsets.UTF_8));
        // bee's archive carries a 3-frame video .dat, and moth's carries a single PNG frame.
        served.put(ROOT + "/zip/bee.zip", zip("bee", "wings", 3, true));
        served.put(ROOT + "/zip/moth.zip", zip("moth", "face", 1, false));

        // The masks folder as earlier runs left it: "owl" downloaded, a newer "wasp" whose unpacking
        // was cut short, and the .nomedia the asset copy writes into each folder it creates.
        masks = new File(Environment.getExternalStorageDirectory(), "BeautyEditor/masks_v3");
        File owl = new File(masks, "owl");
        // All three creations must succeed, which holds only on the fresh external storage each
        // test starts with.
        assertTrue(owl.mkdirs() && new File(masks, "wasp").mkdir() && new File(masks, ".nomedia").createNewFile());
        Files.write(new File(owl, "mask.json").toPath(), maskJson("owl", "face", 1).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(owl, "face1.png").toPath(), png());
        Files.write(new File(owl, "owl_icon.png").toPath(), png());
        Files.write(new File(masks, "wasp/mask.json").toPath(), maskJson("wasp", "face", 1).getBytes(StandardCharsets.UTF_8));
        assertTrue(owl.setLastModified(System.currentTimeMillis() - 60000));

        // A Picasso singleton left by an earlier test fetches nothing here: each test starts a fresh one.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // Granting both permissions up front lets the activity start its camera and write the
        // masks folder without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A single camera, id 0, facing front.
        ShadowCamera.addCameraInfo(0, front);
        controller = Robolectric.buildActivity(FaceCameraActivity.class).setup();
        activity = controller.get();
        // list.txt appearing on disk marks the launch download as finished.
        Waits.until("list.txt downloaded", () -> new File(masks, "list.txt").exists());
        // The launch's asset copy has ffmpeg extract the butterfly's frames; one ffmpeg runs at a time.
        Waits.asyncTasksEnded();
        Waits.ffmpegEnded();
        // Idling last delivers results posted to the main thread by the finished background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() throws Exception {
        // The activity is destroyed first, then the test waits for its background work. The static
        // sdIdList and onlinePatternList outlive the activity, so they are reset by hand.
        controller.pause().stop().destroy();
        Waits.asyncTasksEnded();
        Waits.ffmpegEnded();
        UlsFaceAR.cleanAllAnimationObjects();
        MaskHelper.sdIdList = new ArrayList<>();
        MaskOnlineFragment.onlinePatternList.clear();
        server.stop(0);
    }

    @Test
    public void theListIsFetchedAtLaunchAndTheGridShowsTheMasksNotOnTheDevice() throws Exception {
        assertTrue(asked.contains(ROOT + "/masks_v3/list.txt"));
        // Only owl is recorded as on the device, not wasp; the strip holds 31 entries plus owl,
        // with owl at position 8.
        assertEquals(Collections.singletonList("owl"), MaskHelper.sdIdList);
        assertEquals("owl", strip().get(8).getLabel());
        assertEquals(31 + 1, strip().size());

        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        // The grid shows bee and moth, the two list entries not on the device.
        assertEquals(2, grid.getChildCount());
        assertEquals(BASE + "/zip/bee.zip", tile(grid, 0).zipUrl);
        assertEquals(BASE + "/zip/moth.zip", tile(grid, 1).zipUrl);
        // Previews load in the background, so the test waits until both preview paths were
        // requested.
        Waits.until("previews", () -> asked.containsAll(Arrays.asList(ROOT + "/img/bee.png", ROOT + "/img/moth.png")));
        // list.txt was read and closed
        assertEquals(0, openFiles(new File(masks, "list.txt")));
    }

    @Test
    public void aTappedTileIsDownloadedUnpackedAndPutIntoTheStripAndTappedAgainItIsWorn() throws Exception {
        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        MaskOnlineListItem bee = tile(grid, 0);
        // Tapping starts the download; the unpacked mask appears at strip position 8.
        grid.getChildAt(0).performClick();
        Waits.until("bee in the strip", () -> "bee".equals(strip().get(8).getLabel()));
        assertEquals(100f, bee.progressView.getCurrentValue(), 0f);
        assertEquals(View.INVISIBLE, bee.progressView.getVisibility());
        assertEquals(View.INVISIBLE, bee.downloadButton.getVisibility());
        File folder = new File(masks, "bee");
        assertTrue(new File(folder, "mask.json").exists() && new File(folder, "bee_icon.png").exists());
        // After unpacking, the archive is deleted and the ../evil.txt entry is not written above
        // the masks folder.
        assertFalse(new File(masks, "bee.zip").exists());
        assertFalse(new File(masks.getParentFile(), "evil.txt").exists());
        // The video frames are extracted by ffmpeg in the background; once it ends, the strip item
        // stops loading and wings3.png, the third frame, exists.
        Waits.ffmpegEnded();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(strip("bee").isLoading);
        assertTrue(new File(folder, "wings3.png").exists());

        // Tapping a downloaded tile closes the online screen and wears the mask.
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(MaskOnlineFragment.FRAGMENT_TAG));
        // The first tick of the mask's frame loop places its first ffmpeg frame on the face.
        AnimationObject worn = AnimationObjectHolder.getNewAnimationObject(0);
        assertEquals(new File(folder, "wings1.png"), new File(worn.animObjPath));
        // An animation width of 32 matches the 32 x 32 video the frame came from.
        assertEquals(32, worn.animWidth);
    }

    @Test
    public void aFailedDownloadOrACutArchiveLeavesTheTileReadyToTryAgain() throws Exception {
        String zip = ROOT + "/zip/moth.zip";
        // Removing the body makes the first tap get a 404; the bytes are kept for the later
        // attempts.
        byte[] body = served.remove(zip);
        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        MaskOnlineListItem moth = tile(grid, 1);
        grid.getChildAt(1).performClick();
        // Waiting for both the request and the end of downloading makes sure the failure was
        // handled, not just sent.
        Waits.until("404", () -> asked.contains(zip) && !moth.isDownloading);
        assertEquals(View.VISIBLE, moth.downloadButton.getVisibility());
        assertEquals(View.INVISIBLE, moth.progressView.getVisibility());
        assertFalse(new File(masks, "moth").exists());

        // The second attempt gets a truncated archive: the tile must stay not downloaded and
        // retryable, with no file under moth left open.
        served.put(zip, cut(body, "moth/mask.json"));
        grid.getChildAt(1).performClick();
        Waits.until("the cut archive", () -> !moth.isDownloading);
        assertFalse(moth.isDownloaded);
        assertEquals(View.VISIBLE, moth.downloadButton.getVisibility());
        assertEquals(0, openFiles(new File(masks, "moth")));

        // The third attempt serves the full archive and succeeds.
        served.put(zip, body);
        grid.getChildAt(1).performClick();
        Waits.until("moth in the strip", () -> "moth".equals(strip().get(8).getLabel()));
        // a PNG mask has its frames: no spinner
        assertFalse(strip("moth").isLoading);
    }

    @Test
    public void aTapWithoutTheMasksFolderLeavesTheTileAndTheDetailButtonReadyToTryAgain() {
        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        MaskOnlineListItem moth = tile(grid, 1);
        MaskDetailFragment detail = detail("moth");
        // Deleting the BeautyEditor folder, the parent of masks, means neither the tile nor the
        // detail button can start a download.
        assertTrue(MaskDeleteFragment.deleteRecursive(masks.getParentFile()));
        grid.getChildAt(1).performClick();
        assertFalse(moth.isDownloading);
        detail.downloadButton.performClick();
        assertEquals(View.VISIBLE, detail.downloadButton.getVisibility());
        assertEquals(View.INVISIBLE, detail.progressBarContainer.getVisibility());
    }

    @Test
    public void theDetailScreenPutsTheMaskFolderIntoTheStripAndClosesACutArchive() throws Exception {
        open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        String zip = ROOT + "/zip/moth.zip";
        // put returns the intact body, which is kept for the retry.
        byte[] body = served.put(zip, cut(served.get(zip), "moth/mask.json"));
        MaskDetailFragment detail = detail("moth");
        detail.downloadButton.performClick();
        // The download button becoming visible again marks the end of the failed attempt.
        Waits.until("the cut archive", () -> detail.downloadButton.getVisibility() == View.VISIBLE);
        assertEquals(0, openFiles(new File(masks, "moth")));

        served.put(zip, body);
        detail.downloadButton.performClick();
        Waits.until("moth in the strip", () -> "moth".equals(strip().get(8).getLabel()));
        // The strip item points at the unpacked folder, and moth is appended to sdIdList after
        // owl.
        assertEquals(new File(masks, "moth"), new File(strip("moth").path));
        assertEquals(Arrays.asList("owl", "moth"), MaskHelper.sdIdList);
    }

    @Test
    public void theRowsScrolledToWhileADownloadRunsShowTheirOwnMasks() throws Exception {
        // A list longer than the screen: moth, then masks not yet tapped.
        StringBuilder list = new StringBuilder(BASE + "/img/moth.png," + BASE + "/zip/moth.zip\n");
        // Rows 1 to 59 point at zips m1 to m59, which the server does not have.
        for (int i = 1; i < 60; i++) {
            list.append(BASE + "/img/moth.png," + BASE + "/zip/m" + i + ".zip\n");
        }
        Files.write(new File(masks, "list.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        grid.getChildAt(0).performClick();
        // Ten half-screen scrolls while moth downloads recycle the row views. Every row shown
        // afterwards must still have its download button, so no recycled row keeps moth's state.
        for (int i = 0; i < 10; i++) {
            grid.scrollBy(0, grid.getHeight() / 2);
        }
        Waits.until("moth in the strip", () -> "moth".equals(strip().get(8).getLabel()));
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.download_button_item).getVisibility());
        }
    }

    @Test
    public void aShorterListWaitsForItsRefresh() {
        RecyclerView grid = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        MaskOnlineListAdapter adapter = (MaskOnlineListAdapter) grid.getAdapter();
        // The data becomes a copy of the sublist, holding only moth; the copy detaches it from the
        // adapter's old list.
        adapter.setData(new ArrayList<>(adapter.data.subList(1, 2)));
        // moth's row, tapped before the posted refresh
        grid.getChildAt(1).performClick();
        Waits.until("moth in the strip", () -> "moth".equals(strip().get(8).getLabel()));
        // Once the refresh has run, only moth's row is left.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void aRemovedMaskLeavesTheStripAndTheNextTapSelectsTheTappedItem() {
        RecyclerView bar = activity.findViewById(R.id.recycler_styles);
        // Scrolling to position 10 makes sure position 8 is bound, so its view holder can be
        // tapped after the removal.
        bar.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        // as the delete screen has it done
        ((EffectAndFilterSelectAdapter) bar.getAdapter()).removeItem(strip("owl"));
        shadowOf(Looper.getMainLooper()).idle();
        // After owl is removed, the item now at position 8 is tapped, and the activity's
        // selectedItem must match that position.
        bar.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertEquals(8, (int) Waits.<Integer>field(activity, "selectedItem"));

        // "owl" is a prefix of the stored "owlet" before it
        ArrayList<EffectAndFilterItemView> list = new ArrayList<>(Arrays.asList(online("owlet"), online("owl")));
        // Removing "owl" must remove only the exact match, not "owlet" ahead of it in the list.
        new EffectAndFilterSelectAdapter(list, 10).removeItem(online("owl"));
        assertEquals(1, list.size());
        assertEquals("owlet", list.get(0).getLabel());
    }

    @Test
    public void theDeleteScreenListsTheDownloadedMasksAndDeletesOne() {
        RecyclerView online = open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        RecyclerView downloaded = open(R.id.button_pattern_delete, MaskDeleteFragment.FRAGMENT_TAG);
        // The delete screen lists the one downloaded mask, owl.
        assertEquals(1, downloaded.getChildCount());
        downloaded.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for 100 ms also runs work posted with a short delay after the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(new File(masks, "owl").exists());
        assertEquals(0, downloaded.getChildCount());
        for (EffectAndFilterItemView item : strip()) {
            assertFalse(item.getLabel().equals("owl"));
        }
        // Deleted, it can be downloaded again.
        assertEquals(3, online.getAdapter().getItemCount());
    }

    @Test
    public void backClosesTheDeleteScreenThenTheOnlineScreen() {
        open(R.id.mask_fragment, MaskOnlineFragment.FRAGMENT_TAG);
        open(R.id.button_pattern_delete, MaskDeleteFragment.FRAGMENT_TAG);
        // The exit layout is looked up now so its visibility can be checked after each back press.
        View exit = activity.findViewById(R.id.layout_admob_native_exit);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(MaskDeleteFragment.FRAGMENT_TAG));
        assertTrue(shown(MaskOnlineFragment.FRAGMENT_TAG));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(MaskOnlineFragment.FRAGMENT_TAG));
        // Closing the online screen leaves the exit layout hidden; only the next back press shows
        // it.
        assertEquals(View.INVISIBLE, exit.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
    }

    /** Taps the view with the given id where it shows on the screen and returns the laid-out grid of the screen it opens. */
    private RecyclerView open(int button, String tag) {
        View root = activity.getWindow().getDecorView();
        View target = activity.findViewById(button);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre of the target view in window coordinates.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        // The touch goes through the decor view, so it reaches whatever view is on top at that
        // point, as a real tap would.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for 100 ms lets the tap's delayed handling and the fragment transaction run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown(tag));
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (RecyclerView) screen.getView().findViewById(R.id.my_recycler_view);
    }

    /** The detail screen of a mask, opened over the online screen as that screen's own listener expects. */
    private MaskDetailFragment detail(String label) {
        MaskDetailFragment detail = new MaskDetailFragment();
        // The zip URL selects which list entry the detail screen downloads.
        detail.zipUrl = BASE + "/zip/" + label + ".zip";
        MaskOnlineFragment online = (MaskOnlineFragment) activity.getSupportFragmentManager().findFragmentByTag(MaskOnlineFragment.FRAGMENT_TAG);
        // The detail screen reports to the online fragment's own listener, so its result reaches
        // the strip and the grid the same way it does in the app.
        detail.setPatternDownloadListener(online.detailListener);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.pattern_fragment_container, detail, MaskDetailFragment.FRAGMENT_TAG).commitNow();
        return detail;
    }

    /**
     * Builds an online strip item whose path is the label's folder under masks, like the items of
     * downloaded masks.
     */
    private EffectAndFilterItemView online(String label) {
        EffectAndFilterItemView item = new EffectAndFilterItemView(activity, 10);
        item.setLabel(label);
        item.path = new File(masks, label).getPath();
        item.isFromOnline = true;
        return item;
    }

    /** How many files the process holds open whose paths start with the given one ("moth" counts moth.zip and moth/mask.json). */
    private static int openFiles(File start) throws IOException {
        int open = 0;
        // Each entry in /proc/self/fd is a symlink to the file that descriptor has open. An entry
        // closed while the loop reads it throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // The canonical path is used because the link targets are resolved absolute paths.
                open += Files.readSymbolicLink(fd.toPath()).toString().startsWith(start.getCanonicalPath()) ? 1 : 0;
            } catch (IOException closed) {
            }
        }
        return open;
    }

    private boolean shown(String tag) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return screen != null && screen.isVisible();
    }

    /**
     * Returns the adapter's data item at position i, whether or not its row is on screen.
     */
    private static MaskOnlineListItem tile(RecyclerView grid, int i) {
        return ((MaskOnlineListAdapter) grid.getAdapter()).data.get(i);
    }

    /**
     * Reads the activity's private itemList, the strip's items, by reflection.
     */
    private List<EffectAndFilterItemView> strip() {
        return Waits.field(activity, "itemList");
    }

    private EffectAndFilterItemView strip(String label) {
        for (EffectAndFilterItemView item : strip()) {
            if (item.getLabel().equals(label)) {
                return item;
            }
        }
        // Failing with the label makes a missing strip item clear in the test report.
        throw new AssertionError("no " + label + " in the strip");
    }

    /**
     * Builds a version 3 mask.json with one face sticker whose frames are named frames1 up to
     * frames followed by count.
     */
    private static String maskJson(String label, String frames, int count) {
        return "{\"version\":3,\"face_sticker\":[{\"frame_max\":" + count + ",\"frame_name\":\"" + frames
                + "\",\"point_index\":27,\"scale\":\"1.2\",\"is_rotation_needed\":true}],\"scene_sticker\":[],"
                + "\"mouth_sticker\":[],\"eye_bulge\":\"0.0\",\"scene_name\":\"" + label + "\",\"is_mouth_open\":false,"
                + "\"is_single_mask\":false,\"is_clean_anim_needed\":false,\"clean_anim_index\":0,"
                + "\"tone_curve\":\"default_curve\"}";
    }

    /**
     * An 8 x 8 blank PNG, used for previews, icons and single frames.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A mask's zip as the server has it, ending with an entry that would land outside the masks folder. */
    private static byte[] zip(String label, String frames, int count, boolean video) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A directory entry comes first, as in the server's archives.
            zip.putNextEntry(new ZipEntry(label + "/"));
            put(zip, label + "/mask.json", maskJson(label, frames, count).getBytes(StandardCharsets.UTF_8));
            if (video) {
                // A 32×32 VP9 webm of 3 frames.
                try (InputStream dat = RuntimeEnvironment.getApplication().getAssets().open("masks_v3/butterfly/wings.dat")) {
                    // The .dat is copied byte for byte from the app's assets, so bee's frames are
                    // those of the bundled butterfly.
                    put(zip, label + "/" + frames + ".dat", dat.readAllBytes());
                }
            } else {
                put(zip, label + "/" + frames + "1.png", png());
            }
            put(zip, label + "/" + label + "_icon.png", png());
            // The last entry's name climbs out of the mask folder, so unpacking it as named would
            // write above masks.
            put(zip, "../evil.txt", new byte[]{1});
        }
        return bytes.toByteArray();
    }

    /** The archive cut short inside the data of the named entry. */
    private static byte[] cut(byte[] zip, String entry) {
        // Decoding as ISO-8859-1 maps each byte to one char, so the string index of the entry name
        // is its byte offset. The first match is the entry's local header, so keeping 20 bytes
        // past the name cuts inside that entry's data.
        return Arrays.copyOf(zip, new String(zip, StandardCharsets.ISO_8859_1).indexOf(entry) + entry.length() + 20);
    }

    /**
     * Writes one complete entry: header, data and close.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
