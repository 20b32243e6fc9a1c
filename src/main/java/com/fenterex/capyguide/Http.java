/*
 * Blocking HTTP helpers for text GETs, JSON POSTs and image byte downloads over HttpURLConnection,
 * all following redirects. Each caller gets a body capped by readAll. Any status of 400 or above
 * turns into an IOException, which carries the error body for the text calls. Call these off the
 * main thread, since each one waits for the full response.
 */
package com.fenterex.capyguide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Http {
    private Http() {
    }

    static String get(String url) throws IOException {
        // Default limits are a 15 s connect timeout and a 90 s read timeout, for large playlist
        // responses.
        return get(url, 15000, 90000);
    }

    static String get(String url, int connectTimeout, int readTimeout) throws IOException {
        // The default cap is 64 MiB of body; readAll throws once a response exceeds it.
        return get(url, connectTimeout, readTimeout, 64 * 1024 * 1024);
    }

    static String get(String url, int connectTimeout, int readTimeout, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", Xtream.userAgent());
        connection.setRequestProperty("Accept", "application/json, */*");

        int code = connection.getResponseCode();
        // For error statuses HttpURLConnection serves the body via getErrorStream, which may be
        // null when the server sent none.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) throw new IOException("HTTP " + code);
        try {
            byte[] bytes = readAll(in, maxBytes);
            String body = new String(bytes, StandardCharsets.UTF_8);
            // The error body is read first so the exception message can include what the server
            // returned.
            if (code >= 400) throw new IOException("HTTP " + code + ": " + body);
            return body;
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    static String postJson(String url, String json) throws IOException {
        return postJson(url, json, 8000, 12000);
    }

    static String postJson(String url, String json, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", Xtream.userAgent());
        connection.setRequestProperty("Accept", "application/json, */*");
        connection.setRequestProperty("Content-Type", "application/json");
        // A null json sends an empty body rather than failing.
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode needs the exact byte count, so the length is taken from the encoded
        // UTF-8 bytes, not from the string's character count.
        connection.setFixedLengthStreamingMode(body.length);
        connection.getOutputStream().write(body);

        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) throw new IOException("HTTP " + code);
        try {
            // POST replies are capped at 256 KiB, far below the GET default.
            byte[] bytes = readAll(in, 256 * 1024);
            String response = new String(bytes, StandardCharsets.UTF_8);
            if (code >= 400) throw new IOException("HTTP " + code + ": " + response);
            return response;
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    static byte[] bytes(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        // Image fetches send a fixed User-Agent instead of Xtream.userAgent().
        connection.setRequestProperty("User-Agent", "MediaClient/18.0");
        connection.setRequestProperty("Accept", "image/*, */*");

        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // Unlike the text calls, an error status fails at once without reading the body. The
        // connection is let go first.
        if (in == null || code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        try {
            // Images are capped at 2 MiB, so a larger download throws instead of being decoded.
            return readAll(in, 2 * 1024 * 1024);
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 4 KiB chunks until end of stream, keeping a running total for the size
     * check.
     */
    private static byte[] readAll(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            // The check runs before writing, so the buffer never holds more than maxBytes plus one
            // chunk.
            if (total > maxBytes) throw new IOException("Response too large.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
