package com.dg.android.common;

import android.net.Uri;

import java.io.Serializable;

/**
 * A backup file offered for restore: its name, and its Uri when it is a device file. Lists of it
 * travel as Serializable extras; the Uri does not travel.
 */
public class FileMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient Uri uri;
    private final String title;
    private final Long modified;

    public FileMetadata(Uri uri, String title, Long modified) {
        this.uri = uri;
        this.title = title;
        this.modified = modified;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }
}
