/*
 * Builds a multipart/form-data POST by streaming each part to the connection as soon as it is
 * added, so parts reach the body in call order. The constructor opens the output stream, which
 * means addFormField and addFilePart are valid only after it and before finish. finish writes the
 * closing boundary, checks the status and reads the reply in the given charset. One instance
 * serves a single request.
 */
package com.valmevex.scanhub.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends one multipart/form-data POST: form fields and file parts are written as they are added,
 * and finish() closes the body and returns the reply text.
 */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * Made from the creation time in milliseconds. It appears in the Content-Type header and
     * before every part, and it must not occur inside any part's data.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so all request headers have to be set before this line.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE + LINE
                + value + LINE);
    }

    public void addFilePart(String fieldName, byte[] data, String fileName) throws IOException {
        // The content type is guessed from the file name's extension, so "a.jpg" gives image/jpeg.
        // An unknown extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + fileName + "\"" + LINE + "Content-Type: " + (type != null ? type : "application/octet-stream")
                + LINE + LINE);
        // The file's bytes go out as they are; only the header text passes through the charset.
        out.write(data);
        write(LINE);
    }

    /**
     * Any status but 200 is an IOException, so callers treat it as a failed upload.
     */
    public String finish() throws IOException {
        // The boundary followed by two dashes marks the end of the body.
        write("--" + boundary + "--" + LINE);
        out.close();
        // getResponseCode completes the request and waits for the server's status.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[4096];
        // Copies the reply in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            reply.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        // The reply bytes are decoded with the same charset that was used for the request's text.
        return reply.toString(charset);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
