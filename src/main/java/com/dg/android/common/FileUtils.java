/*
 * Wraps a single file into a zip archive beside it, and extracts the first entry of an archive
 * back into the archive's folder. Both methods log any I/O failure and return null, and both
 * release their streams through closeQuietly in finally blocks. It also reports the primary
 * external storage directory and, only below API level 19, a secondary storage directory found
 * through Environment2.
 */
package com.dg.android.common;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    private static final int BUFFER = 2048;

    public static File zip(File file, boolean overwrite, boolean compress) {
        // The archive is written into the source file's own folder, which mkdirs creates if it is
        // missing.
        File dir = new File(file.getParent());
        dir.mkdirs();
        File newZipFile;
        // With overwrite, everything from the first dot onward is dropped: "notes.txt" becomes
        // "notes.zip" and "a.b.c" becomes "a.zip". Without it, the name is kept whole:
        // "notes.txt.zip".
        if (overwrite)
            newZipFile = new File(dir, file.getName().split("\\.")[0] + ".zip");
        else
            newZipFile = new File(dir, file.getName() + ".zip");
        // Removes any file already at the target name before the new archive is written.
        newZipFile.delete();
        byte data[] = new byte[BUFFER];
        try {
            // Opened outside the inner try, so a missing source reaches the outer catch and
            // returns null before any archive is created.
            FileInputStream origin = new FileInputStream(file);
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(newZipFile)));
                int count;
                // The entry holds only the bare file name without directories, so unzip writes it
                // back under the same name.
                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                if (compress) {
                    out.setMethod(ZipOutputStream.DEFLATED);
                    out.setLevel(Deflater.DEFAULT_COMPRESSION);
                } else {
                    out.setLevel(Deflater.NO_COMPRESSION);
                    out.setLevel(Deflater.NO_COMPRESSION);
                }
                // Copies in 2048-byte chunks until read reports no more data.
                while ((count = origin.read(data, 0, BUFFER)) > 0) {
                    out.write(data, 0, count);
                }
                // Closed explicitly on success. The finally block closes both streams again
                // quietly, which also covers the failure paths.
                origin.close();
                out.closeEntry();
                out.close();
            } catch (IOException e) {
                Log.e(TAG, file.getAbsolutePath(), e);
                return null;
            } finally {
                closeQuietly(origin);
                closeQuietly(out);
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, file.getAbsolutePath(), e);
            return null;
        }
        return newZipFile;
    }

    /**
     * Only the first entry is extracted. The result is null for an empty archive or on any I/O
     * error, and an existing file of the same name is replaced.
     */
    public static File unzip(File zipFile) {
        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        byte data[] = new byte[BUFFER];
        int currentByte;
        File newUnzipFile;
        try {
            zipInputStream = new ZipInputStream(
                    new FileInputStream(zipFile));
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // An archive with no entries yields null, and the finally block still closes the input
            // stream.
            if (zipEntry == null) return null;
            // Only the entry's file name is used, so it cannot point outside the zip's folder
            newUnzipFile = new File(zipFile.getParent(), new File(zipEntry.getName()).getName());
            newUnzipFile.delete();
            bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(newUnzipFile));
            // read returns -1 at the end of the current entry, so data from later entries is never
            // copied.
            while ((currentByte = zipInputStream.read(data, 0, BUFFER)) != -1) {
                bufferedOutputStream.write(data, 0, currentByte);
            }

            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            zipInputStream.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, zipFile.getAbsolutePath(), e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, zipFile.getAbsolutePath(), e);
            return null;
        } finally {
            closeQuietly(bufferedOutputStream);
            closeQuietly(zipInputStream);
        }
        return newUnzipFile;
    }

    /**
     * Accepts null and logs a close failure as a warning instead of throwing, so it can be called
     * from finally blocks after an explicit close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    public static File getPrimaryExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getSecondaryExternalStorageDir() {
        try {
            return isSecondaryExternalStorageAvailable() ? Environment2.getSecondaryExternalStorage().getFile() : null;
        } catch (NoSecondaryStorageException e) {
            return null;
        }
    }

    public static boolean isSecondaryExternalStorageAvailable() {
        // Always false on API level 19 and above, whatever Environment2 reports.
        return Build.VERSION.SDK_INT < 19 && Environment2.isSecondaryExternalStorageAvailable();
    }

    /**
     * The private constructor prevents instantiation, because the class only offers static
     * helpers.
     */
    private FileUtils() {
    }
}
