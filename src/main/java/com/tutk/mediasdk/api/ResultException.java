/*
 * Carries the server's result code and raw body; extends IOException so converters can throw it.
 */
package com.tutk.mediasdk.api;

import java.io.IOException;

public class ResultException extends IOException {
    public int code;
    public String jsonMessage;
    public ResultException(int code, String jsonMessage) {
        super();
        this.code = code;
        this.jsonMessage = jsonMessage;
    }
}
