package com.mivorio.dev712412.app759186;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S) with HttpURLConnection, reporting progress to a
 * ProgressListener that can also cancel the download.
 */
public class FileFetcher {

    public interface ProgressListener {
        /** Called once the response's length is known; 0 when the server does not say. */
        void setTotalBytes(long totalBytes);

        /** Called each time another getProgressInterval() bytes arrived. Returns true to cancel. */
        boolean onProgress(long bytes);

        int getProgressInterval();
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Writes the body of uri to toFile. acceptedType, when set, is sent as the Accept header. A
     * non-2xx answer or a body whose MIME type is in unacceptableTypes (the header's type, or the
     * type guessed from the body when the header has none) throws IOException. The body goes to a
     * ".part" file first, which replaces toFile only when complete; after an error or a cancel it
     * is deleted and toFile is left as it was.
     */
    public static void download(String uri, File toFile, String acceptedType, Collection<String> unacceptableTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (acceptedType != null && acceptedType.length() > 0) {
                connection.setRequestProperty("Accept", acceptedType);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String type = connection.getContentType();
            if (type == null || type.length() == 0) {
                type = URLConnection.guessContentTypeFromStream(in);
            }
            if (type != null && unacceptableTypes != null) {
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + uri);
                }
            }

            long total = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) {
                listener.setTotalBytes(total);
            }
            long interval = listener != null ? Math.max(listener.getProgressInterval(), 1) : Long.MAX_VALUE;
            long bytes = 0;
            long nextReport = interval;
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport = bytes + interval;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            if (total > 0 && bytes < total) {
                throw new IOException("Download ended after " + bytes + " of " + total + " bytes: " + uri);
            }
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
