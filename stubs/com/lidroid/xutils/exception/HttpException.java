// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.exception;

/** A failed request: an I/O error, or an HTTP status the request does not accept. */
public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }

    /** The message is the server's reason phrase, or "HTTP <code>" when it sent none. */
    public HttpException(int code, String message) {
        // The status code is not kept, unlike xUtils 2, whose HttpException stores it for
        // getExceptionCode.
        super(message == null || message.isEmpty() ? "HTTP " + code : message);
    }
}
