package com.calravia.rap.xxxtentacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader: opens the connection, checks the answer's type and writes its
 * body to a file.
 */
public class HttpDownloader {

    /**
     * Opens a connection with the given Accept header and timeouts, and the given User-Agent when
     * it is not null. Throws an IOException when the answer is not 2xx.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * Returns true when the answer's Content-Type, before any ';', is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return types.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the answer's body to the file and reports each part to the listener. Stops without
     * an error once the listener is cancelled; a cancelled or failed save leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        long totalBytes = connection.getContentLengthLong();
        long progressBytes = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while (!listener.cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                progressBytes += read;
                listener.onProgress(progressBytes, totalBytes);
            }
            complete = !listener.cancelled;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
