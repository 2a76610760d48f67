// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Body parameters of a POST. Strings only: a UTF-8 application/x-www-form-urlencoded body.
 * With any File: the whole body is multipart/form-data (string fields become parts too).
 */
public class RequestParams {
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>(); // String or File

    public void addBodyParameter(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file);
    }

    /** Writes these params as the request body of c (used by HttpHandler). */
    void writeTo(HttpURLConnection c) throws IOException {
        List<Object> chunks = new ArrayList<>(); // byte[] or File, written in order
        if (!values.stream().anyMatch(v -> v instanceof File)) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) form.append('&');
                Object value = values.get(i);
                form.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : (String) value, "UTF-8"));
            }
            chunks.add(form.toString().getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        } else {
            String boundary = "----xUtilsBoundary" + System.nanoTime();
            for (int i = 0; i < names.size(); i++) {
                Object value = values.get(i);
                StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
                if (value instanceof File) {
                    String fileName = ((File) value).getName();
                    String type = URLConnection.guessContentTypeFromName(fileName);
                    head.append("; filename=\"").append(fileName).append("\"\r\n")
                            .append("Content-Type: ").append(type != null ? type : "application/octet-stream");
                }
                head.append("\r\n\r\n");
                chunks.add(head.toString().getBytes(StandardCharsets.UTF_8));
                chunks.add(value instanceof File ? value : (value == null ? "" : (String) value).getBytes(StandardCharsets.UTF_8));
                chunks.add("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            chunks.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }

        long length = 0;
        for (Object chunk : chunks) length += chunk instanceof File ? ((File) chunk).length() : ((byte[]) chunk).length;
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(length);
        // The body is written without any onLoading calls, unlike xUtils 2, whose multipart upload
        // reports its progress through the callback.
        try (OutputStream out = c.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (Object chunk : chunks) {
                if (chunk instanceof byte[]) {
                    out.write((byte[]) chunk);
                    continue;
                }
                try (InputStream in = new FileInputStream((File) chunk)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                }
            }
        }
    }
}
