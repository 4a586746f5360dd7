/*
 * Performs the HTTPS calls: posting a question as JSON, downloading an asset to a file and posting
 * a JPEG for a cutout, plus removing a download directory. Every call goes through open, which
 * first runs secureUrl. Each call reads the response in chunks and throws IllegalStateException
 * once a byte cap would be passed. Non-200 statuses also throw IllegalStateException with a
 * user-facing message, and each connection is disconnected in a finally block.
 */
package com.jalsafen.mobile;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTPS API calls with response size limits. */
abstract class MemorialApi {
    /**
     * Rejects anything but https, an empty host, or user info in the URL with an unchecked
     * IllegalArgumentException; unparsable text fails earlier in the URL constructor with
     * MalformedURLException.
     */
    static URL secureUrl(String value) throws MalformedURLException {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null) {
            throw new IllegalArgumentException("A secure URL is required.");
        }
        return url;
    }

    static HttpURLConnection open(String value) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) secureUrl(value).openConnection();
        // Redirects are not followed, so a 3xx reply reaches callers as a non-200 status and fails
        // there instead of leading to another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(90_000);
        return connection;
    }

    static JSONObject askQuestion(String endpoint, String question, String sessionId)
            throws IOException, JSONException {
        HttpURLConnection connection = open(endpoint);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            JSONObject payload = new JSONObject().put("question", question);
            if (sessionId != null) payload.put("sessionId", sessionId);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("The memorial could not answer. Try again from the memorial page.");
            }
            // The 1,048,576-byte cap is checked before each write: with 1,045,000 bytes buffered,
            // an 8,192-byte read totals 1,053,192 and throws.
            final int maxBytes = 1024 * 1024;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > maxBytes) throw new IllegalStateException("Reply is too large.");
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject body = new JSONObject(buffer.toString("UTF-8"));
            // isNull is true both for a missing key and for a JSON null, so either case throws; a
            // data value that is not an object makes getJSONObject throw JSONException.
            if (body.isNull("data")) throw new IllegalStateException("The memorial could not answer.");
            return body.getJSONObject("data");
        } finally {
            connection.disconnect();
        }
    }

    static Uri downloadAsset(String endpoint, File directory, String fileName, int maxBytes)
            throws IOException, InterruptedException {
        HttpURLConnection connection = open(endpoint);
        File target = new File(directory, fileName);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Asset unavailable. Reopen AR to refresh it.");
            }
            // getContentLengthLong returns -1 when the length is unknown, so this early check
            // passes and the running total in the loop enforces maxBytes.
            if (connection.getContentLengthLong() > maxBytes) throw new IllegalStateException("Asset is too large.");
            int read, total = 0; byte[] chunk = new byte[16384];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                while ((read = input.read(chunk)) != -1) {
                    // Checked once per chunk, so a cancelled worker thread stops between reads.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    if ((total += read) > maxBytes) throw new IllegalStateException("Asset is too large.");
                    output.write(chunk, 0, read);
                }
            }
            return Uri.fromFile(target);
        } catch (Exception error) {
            // Any failure, including a non-200 status or an interrupt, deletes the file at target,
            // even one left by an earlier download with the same name, then rethrows the original
            // exception.
            target.delete(); throw error;
        } finally { connection.disconnect(); }
    }

    static void deleteRecursively(File directory) {
        if (directory == null) return;
        File[] files = directory.listFiles();
        // Only regular files at the top level are deleted; directory.delete then succeeds only if
        // nothing else remains in it.
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        directory.delete();
    }

    static byte[] postForCutout(String endpoint, byte[] body) throws IOException {
        HttpURLConnection connection = open(endpoint);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // Fixed-length streaming sends the body with a Content-Length of body.length rather
            // than buffering it first.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            if (code == 429) throw new IllegalStateException("Too many cutouts. Try again in an hour.");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Background removal failed. Try a clearer full-body photo of one person.");
            }
            // Cutout replies are capped at 10 MiB, using the same check-before-write rule as
            // askQuestion.
            final int max = 10 * 1024 * 1024;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[16384];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    if (result.size() + read > max) throw new IllegalStateException("Cutout is too large.");
                    result.write(chunk, 0, read);
                }
            }
            return result.toByteArray();
        } finally { connection.disconnect(); }
    }
}
