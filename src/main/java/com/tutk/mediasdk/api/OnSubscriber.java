/*
 * Callbacks for one request: result, refused result, failure, progress.
 */
package com.tutk.mediasdk.api;

public interface OnSubscriber<T> {
    void onSuccess(T t);
    void onResultError(ResultException error);
    void onServerError(Throwable throwable);
    void onProgressChange(int progress);
}
