package com.mivorio.dev712412.app759186;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page 7.html of a live stream's server (the stream url's scheme,
 * host and port plus "/7.html") and reports the parsed figures. A page that cannot be parsed
 * gives TrackMetadata2.empty(); a connection failure is an error.
 */
public class MetadataFetchTask extends TrackInfoTask<String>
{
    /** Error codes for ResultListener.onError. */
    public static final int ERROR_BAD_HTML = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_EMPTY_HTML = -3;

    public interface ResultListener
    {
        void onResult(TrackMetadata2 metadata);

        /** url is the stream url; codes ERROR_BAD_HTML and ERROR_EMPTY_HTML mark it as bad. */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final ResultListener resultListener;
    private int errorCode;

    public MetadataFetchTask(Listener listener)
    {
        super(listener);
        resultListener = null;
    }

    public MetadataFetchTask(ResultListener resultListener)
    {
        super(null);
        this.resultListener = resultListener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... urls)
    {
        source = urls[0];
        String html;
        try {
            html = readPage(statusPageUrl(source));
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_CONNECTION;
            errorMessage = String.valueOf(e.getMessage());
            return null;
        }
        if (html.trim().length() == 0) {
            errorCode = ERROR_EMPTY_HTML;
            return TrackMetadata2.empty();
        }
        TrackMetadata2 metadata = TrackMetadata2.parse(html);
        if (metadata == null) {
            errorCode = ERROR_BAD_HTML;
            return TrackMetadata2.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata2 result)
    {
        if (resultListener == null) {
            super.onPostExecute(result);
        } else if (errorCode != 0) {
            resultListener.onError(source, errorCode);
        } else {
            resultListener.onResult(result);
        }
    }

    static String statusPageUrl(String streamUrl)
    {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    private static String readPage(String pageUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }
}
