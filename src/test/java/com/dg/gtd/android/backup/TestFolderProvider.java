package com.dg.gtd.android.backup;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test only: a documents provider over a plain directory, standing in for the system storage
 * provider that the folder picker returns a tree URI of. Document ids are absolute paths.
 */
public class TestFolderProvider extends DocumentsProvider {

	static final String AUTHORITY = "test.folder.documents";
	private static final String[] DEFAULT_PROJECTION = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

	/** Registers the provider and returns the tree URI of dir, as the system folder picker would. */
	public static Uri install(File dir) {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(TestFolderProvider.class).create(info);
		dir.mkdirs();
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return new MatrixCursor(projection != null ? projection : new String[0]);
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
		addRow(cursor, new File(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
		for (File file : new File(parentDocumentId).listFiles()) {
			addRow(cursor, file);
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, File file) {
		boolean dir = file.isDirectory();
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
				.add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE
						: Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
				.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
				.add(Document.COLUMN_SIZE, file.length());
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		File file = new File(parentDocumentId, displayName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return file.getAbsolutePath();
	}

	@Override
	public void deleteDocument(String documentId) {
		new File(documentId).delete();
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.startsWith(parentDocumentId + "/");
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
	}
}
