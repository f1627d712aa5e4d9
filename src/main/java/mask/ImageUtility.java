package mask;

import android.content.Context;
import android.os.Environment;

import com.elvalia.facearlib.R;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads the online masks' list file into the app folder.
 */
public class ImageUtility {

    public interface StickerJSONDownloadListener {
        void onStickerJSONDownloaded(String path);

        void onStickerJSONDownloadFailed();
    }

    /**
     * Saves the file at url as external storage + R.string.directory + dir + its file name, through
     * a ".part" file so that a failed download leaves an earlier copy in place.
     */
    public static void downloadJSON(Context context, String url, String dir, final StickerJSONDownloadListener listener) {
        File folder = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.directory) + dir);
        folder.mkdirs();
        final File target = new File(folder, url.substring(url.lastIndexOf('/') + 1));
        LIRestClient.downloadFile(url, null, new FileAsyncHttpResponseHandler(new File(target.getPath() + ".part")) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (file.renameTo(target)) {
                    listener.onStickerJSONDownloaded(target.getPath());
                } else {
                    listener.onStickerJSONDownloadFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                file.delete();
                listener.onStickerJSONDownloadFailed();
            }
        });
    }
}
