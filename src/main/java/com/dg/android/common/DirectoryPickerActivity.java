/*
 * Lets the user pick a backup folder through the system document-tree picker and records it in a
 * SharedPreferences file whose name arrives as the "PREF_FILE_NAME" extra. onCreate resolves that
 * file name and opens the preferences, onResume redraws the current choice and arms the button,
 * and onActivityResult stores the picked tree URI, takes persistable read/write access and closes
 * the activity.
 */
package com.dg.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DirectoryPickerActivity extends Activity {

    private static final String TAG = "DirectoryPickerActivity";
    private String prefFilename;
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        UiHelper.applyEdgeToEdge(this, android.R.id.content);
        setContentView(R.layout.activity_directory_picker);

        // After recreation the name comes from the value written in onSaveInstanceState, so the
        // same preferences file is used across a rotation.
        if (savedInstanceState != null) {
            prefFilename = savedInstanceState.getString("PREF_FILE_NAME");
        } else {
            prefFilename = getIntent().getStringExtra("PREF_FILE_NAME");
        }
        mPrefs = getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
    }

    /**
     * Runs on every resume, so after returning from the picker the label and the URI handed to the
     * picker reflect the latest saved choice; the label container stays hidden while no folder is
     * saved.
     */
    private void initView() {
        Uri persistedUri = new StorageHelper(this).getBackupFolderUri(this.prefFilename);

        Button documentTree = findViewById(R.id.documentTree);
        documentTree.setOnClickListener(v -> chooseDirectory(persistedUri));

        if (persistedUri != null) {
            TextView actual = findViewById(R.id.actual);
            actual.setText(persistedUri.getLastPathSegment());
            View actualContainer = findViewById(R.id.actual_container);
            actualContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    private void chooseDirectory(Uri persistedUri) {
        Intent intent = new StorageHelper(this).directoryPickerIntent(persistedUri);
        // The request code is the hash of TAG, matched by the same expression in onActivityResult.
        startActivityForResult(intent, TAG.hashCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAG.hashCode() && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Logger.d(TAG, "uri=" + uri);
                Logger.d(TAG, "uri.getLastPathSegment()=" + uri.getLastPathSegment());

                // The URI string is written before the permission step, so it remains saved even
                // when that step throws.
                mPrefs.edit().putString(PrefsHelper.key_pref_backup_folder, uri.toString()).apply();

                try {
                    new StorageHelper(this).updatePersistUriPermissions(this, uri);
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    finish();
                } catch (Throwable tr) {
                    Logger.e(TAG, "Failed to takePersistableUriPermission", tr);
                    TextView errorMessage = findViewById(R.id.error);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(tr.getMessage());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PREF_FILE_NAME", prefFilename);
    }
}
