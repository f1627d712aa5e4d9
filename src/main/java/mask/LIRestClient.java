/*
 * Sends every mask download as a GET through one shared AsyncHttpClient, and the caller's handler
 * receives the response.
 */
package mask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One shared asynchronous HTTP client for the mask downloads.
 */
public class LIRestClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static RequestHandle downloadFile(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        // The returned handle lets a caller cancel the request; params may be null, as
        // ImageUtility passes it.
        return client.get(url, params, responseHandler);
    }
}
