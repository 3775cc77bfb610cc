/*
 * Receives the result of an asynchronous download: a result string or an exception.
 */
package com.dg.cloud;

public interface DownloadFileCallback {
    void onDownloadComplete(String result);

    void onError(Exception e);
}
