// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests and downloads files with HttpURLConnection on a small thread pool (3 threads
 * unless configured). There is no response cache.
 */
public class HttpUtils {
    /**
     * Each HttpUtils has its own pool, so configRequestThreadPoolSize affects only this instance;
     * xUtils 2 shares one static pool among all instances.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "xUtils-http");
                thread.setDaemon(true);
                return thread;
            });
    private volatile int timeout = 15000;

    public HttpUtils() {
        executor.allowCoreThreadTimeOut(true);
    }

    /** Connect and read timeout, in milliseconds. */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** No effect: this stand-in keeps no GET cache. */
    public void configCurrentHttpCacheExpiry(long expiry) {
    }

    public void configRequestThreadPoolSize(int size) {
        synchronized (executor) {
            if (size > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(size);
                executor.setCorePoolSize(size);
            } else {
                executor.setCorePoolSize(size);
                executor.setMaximumPoolSize(size);
            }
        }
    }

    /** The response body is delivered as a String. */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /** The response body is delivered as a String. */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return new HttpHandler<T>(executor, timeout, method, url, params, null, false, false, callBack);
    }

    /**
     * Downloads url into target. autoResume continues a partial file with a Range request;
     * autoRename renames the file to the Content-Disposition filename in the same folder.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        return new HttpHandler<File>(executor, timeout, HttpRequest.HttpMethod.GET, url, null, target,
                autoResume, autoRename, callBack);
    }
}
