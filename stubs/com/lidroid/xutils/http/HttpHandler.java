// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * One queued request, run on an HttpUtils pool thread with HttpURLConnection. Every callback is
 * posted to the main thread, and the state is updated there just before the callback runs:
 * WAITING -> STARTED (onStart) -> LOADING (onLoading) -> SUCCESS / FAILURE / CANCELLED.
 * After cancel() only onCancelled is called: before cancel() returns when it is called on the main
 * thread, else posted there.
 */
public class HttpHandler<T> {

    public enum State {
        WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5), UPDATE(6);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** The state with this value(); WAITING for an unknown value. */
        public static State valueOf(int value) {
            for (State state : values()) {
                if (state.value == value) return state;
            }
            return WAITING;
        }
    }

    private static final long LOADING_INTERVAL_NANOS = 100_000_000L; // at most ~10 onLoading a second

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int timeout;
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final String target; // null: the body is delivered as a String
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callBack;
    private volatile State state = State.WAITING;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /** Used by HttpUtils: creates the request and queues it on the executor. */
    public HttpHandler(Executor executor, int timeout, HttpRequest.HttpMethod method, String url,
                       RequestParams params, String target, boolean autoResume, boolean autoRename,
                       RequestCallBack<T> callBack) {
        this.timeout = timeout;
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callBack = callBack;
        executor.execute(this::run);
    }

    public State getState() {
        return state;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RequestCallBack<T> getRequestCallBack() {
        return callBack;
    }

    /** Stops the request (no effect once it has succeeded or failed); onCancelled follows, at once on the main thread. */
    public void cancel() {
        synchronized (this) {
            if (cancelled || state == State.SUCCESS || state == State.FAILURE) return;
            cancelled = true;
            state = State.CANCELLED;
        }
        final HttpURLConnection c = connection;
        if (c != null) new Thread(c::disconnect).start(); // aborts a blocked read; not on the main thread
        Runnable onCancelled = () -> {
            if (callBack != null) callBack.onCancelled();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) onCancelled.run();
        else mainHandler.post(onCancelled);
    }

    @SuppressWarnings("unchecked")
    private void run() {
        if (cancelled) return;
        post(State.STARTED, () -> callBack.onStart());
        Object result = null;
        HttpException error = null;
        String message = null;
        // Each request is tried once here, so an I/O error goes straight to onFailure, while
        // xUtils 2 retries a failed request by default.
        try {
            result = target == null ? request() : download();
        } catch (HttpException e) {
            error = e;
            message = e.getMessage();
        } catch (Exception e) {
            error = new HttpException(e);
            message = e.getMessage();
        } finally {
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }
        if (error == null) {
            final ResponseInfo<T> info = new ResponseInfo<>((T) result);
            post(State.SUCCESS, () -> callBack.onSuccess(info));
        } else {
            final HttpException e = error;
            final String msg = message;
            post(State.FAILURE, () -> callBack.onFailure(e, msg));
        }
    }

    /** Runs call on the main thread after setting the state, unless cancelled by then. */
    private void post(final State newState, final Runnable call) {
        mainHandler.post(() -> {
            synchronized (HttpHandler.this) {
                if (cancelled) return;
                state = newState;
            }
            if (callBack != null) call.run();
        });
    }

    private HttpURLConnection open(String requestMethod) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod(requestMethod);
        return c;
    }

    private static void checkStatus(HttpURLConnection c, int code) throws IOException, HttpException {
        if (code < 200 || code >= 300) throw new HttpException(code, c.getResponseMessage());
    }

    private String request() throws IOException, HttpException {
        HttpURLConnection c = open(method.name());
        if (method == HttpRequest.HttpMethod.POST) {
            (params != null ? params : new RequestParams()).writeTo(c); // no params: empty body
        }
        checkStatus(c, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            copy(in, body, 0, c.getContentLength());
        }
        return body.toString(charset(c.getContentType()));
    }

    private File download() throws IOException, HttpException {
        File file = new File(target);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        long existing = autoResume && file.isFile() ? file.length() : 0;
        // Downloads always use GET and send no params, whatever method and params were passed in;
        // xUtils 2 sends a download with the given method and params.
        HttpURLConnection c = open("GET");
        if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
        int code = c.getResponseCode();
        if (existing > 0 && code == 416) return file; // the file is already complete
        checkStatus(c, code);
        boolean append = existing > 0 && code == 206; // a 200 starts the file over
        long start = append ? existing : 0;
        long length = c.getContentLength();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            copy(in, out, start, length < 0 ? -1 : start + length);
        }
        if (autoRename && !cancelled) {
            String name = fileName(c.getHeaderField("Content-Disposition"));
            File renamed = name == null ? null : new File(file.getParentFile(), name);
            if (renamed != null && !renamed.equals(file) && file.renameTo(renamed)) file = renamed;
        }
        return file;
    }

    /** Copies until the end or cancel, with throttled onLoading plus a final one. */
    private void copy(InputStream in, OutputStream out, long current, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long lastPost = System.nanoTime() - LOADING_INTERVAL_NANOS;
        long posted = -1;
        int n;
        while (!cancelled && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            current += n;
            long now = System.nanoTime();
            if (now - lastPost >= LOADING_INTERVAL_NANOS) {
                lastPost = now;
                posted = current;
                postLoading(total, current);
            }
        }
        if (!cancelled && posted != current) postLoading(total, current);
    }

    private void postLoading(final long total, final long current) {
        // isUploading is always false because no upload progress is reported; xUtils 2 also calls
        // onLoading with true while a multipart body is sent.
        post(State.LOADING, () -> callBack.onLoading(total, current, false));
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) return part.substring(8).replace("\"", "").trim();
            }
        }
        return "UTF-8";
    }

    /** The filename of a Content-Disposition header, without any path; null if none. */
    private static String fileName(String disposition) {
        if (disposition == null) return null;
        int i = disposition.indexOf("filename=");
        if (i < 0) return null;
        String name = disposition.substring(i + 9).split(";")[0].replace("\"", "").trim();
        name = new File(name).getName();
        return name.isEmpty() ? null : name;
    }
}
