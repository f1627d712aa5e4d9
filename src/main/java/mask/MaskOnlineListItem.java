/*
 * Holds one catalog entry: its image and zip URLs, the isDownloading and isDownloaded flags that
 * drive its row, and the path and label set after a download. It also keeps the row views the
 * adapter attaches while a row shows the entry and clears when that row is reused.
 */
package mask;

import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

public class MaskOnlineListItem {
    String imageUrl;
    String zipUrl;
    boolean isDownloading;
    boolean isDownloaded;
    public  String path;
    public String label;
    CircleProgressView progressView;
    TextView downloadButton;

    public MaskOnlineListItem(String imageUrl, String zipUrl) {
        this.imageUrl = imageUrl;
        this.zipUrl = zipUrl;
        isDownloading = false;
        isDownloaded = false;
    }

    public void setProgressView(CircleProgressView progressView) {
        this.progressView = progressView;
    }

    public void setDownloadButton(TextView downloadButton) {
        this.downloadButton = downloadButton;
    }
}
