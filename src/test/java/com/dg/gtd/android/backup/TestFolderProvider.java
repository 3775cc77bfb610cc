/*
 * Lets tests write through a storage-access tree URI without a real document provider. install
 * registers the provider, creates the directory and keeps its tree URI in a static field that
 * query, call and expose build document URIs from, so it must run first. Queries and create or
 * delete calls act on the real files. Each file listed or created gets its streams registered with
 * Robolectric's shadow resolver, so opening its URI reads or writes that file.
 */
package com.dg.gtd.android.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Test only: stands in for the system storage provider behind the tree URI that the folder picker
 * returns. It serves one directory through the documents protocol that DocumentFile speaks
 * (queries, create and delete calls); document ids are absolute paths.
 */
public class TestFolderProvider extends ContentProvider {

	static final String AUTHORITY = "test.folder.documents";
	private static final String[] DEFAULT_PROJECTION = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

	/**
	 * Tree URI of the last installed directory, shared by all instances and null until install
	 * runs.
	 */
	private static Uri tree;

	/** Registers the provider and returns the tree URI of dir, as the system folder picker would. */
	public static Uri install(File dir) {
		Robolectric.setupContentProvider(TestFolderProvider.class, AUTHORITY);
		dir.mkdirs();
		// The document id is the absolute path, so getDocumentId turns any URI under this tree
		// back into its File.
		tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
		return tree;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
		File file = new File(DocumentsContract.getDocumentId(uri));
		// A children URI lists the directory's entries. A single-document URI gives one row, or an
		// empty cursor when the file does not exist.
		if (uri.getPath().endsWith("/children")) {
			for (File child : file.listFiles()) {
				addRow(cursor, child);
			}
		} else if (file.exists()) {
			addRow(cursor, file);
		}
		return cursor;
	}

	private void addRow(MatrixCursor cursor, File file) {
		boolean dir = file.isDirectory();
		// Only files get streams registered, and they are registered again on every listing.
		if (!dir) {
			expose(file);
		}
		// Directories advertise child creation. Files advertise write and delete and are all typed
		// application/octet-stream.
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
				.add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
						: Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
				.add(Document.COLUMN_SIZE, file.length());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The "uri" extra names the parent directory for a create and the file itself for a
		// delete.
		Uri uri = extras.getParcelable("uri");
		File file = new File(DocumentsContract.getDocumentId(uri));
		Bundle out = new Bundle();
		if ("android:createDocument".equals(method)) {
			File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
			try {
				// If a file of that name already exists, it is reused, because createNewFile's
				// false result is not checked.
				created.createNewFile();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Streams are registered before the URI is returned, so the caller can open it at
			// once.
			expose(created);
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree, created.getAbsolutePath()));
		} else if ("android:deleteDocument".equals(method)) {
			file.delete();
		}
		return out;
	}

	/** Hands the document's streams to the resolver, as the real provider's file descriptors would. */
	private void expose(File file) {
		Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, file.getAbsolutePath());
		ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
		// Each open gets a new stream, and FileOutputStream without append truncates the file
		// first.
		resolver.registerOutputStreamSupplier(doc, () -> {
			try {
				return new FileOutputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		resolver.registerInputStreamSupplier(doc, () -> {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
