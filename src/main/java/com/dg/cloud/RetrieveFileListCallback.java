/*
 * Receives an asynchronous backup listing, either as metadata objects or as plain file names, or
 * an exception.
 */
package com.dg.cloud;

import com.dg.android.common.FileMetadata;

import java.util.List;

public interface RetrieveFileListCallback {

    void onDataLoaded(List<FileMetadata> googleDriveFileList);

    void onDataLoaded(String[] googleDriveFileList);

    void onError(Exception e);
}
