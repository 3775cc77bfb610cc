/*
 * Launcher activity that first runs one-time data and preference migrations, then forwards to
 * another screen and finishes. Each migration is gated by an integer marker in the backed-up
 * preference file. A step runs while its stored marker is below its target and writes the target
 * only after its work succeeds. A step that throws is logged and retried on the next launch, and
 * later steps still run. Routing then sends a widget badge click to the hot list, an Evernote link
 * to Evernote or a browser, and anything else to the Dashboard. The static helpers migrate the
 * vibrate preference and show an asset-based changelog once per app version.
 */
package com.dg.gtd.android.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.activity.TaskList;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.utility.DbMaintenance;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskListType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class Welcome extends Activity {

  final static String TAG = "Welcome";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses the same file name that MyPrefsBackupAgent registers for backup, so the migration
    // markers are part of the backed-up data.
    SharedPreferences prefs = getSharedPreferences(MyPrefsBackupAgent.PREFS, Activity.MODE_PRIVATE);


    try {
      // Rows with NULL in parent, children or type get 0 in that column; the IS NULL filters leave
      // rows that already hold a value unchanged.
      if (prefs.getInt("fix_null_values", 0) < 5) {
        TaskDAOImpl taskDAO = new TaskDAOImpl(Welcome.this);
        SQLiteDatabase db = DbAdapter.getInstance(Welcome.this).getDb();

        ContentValues updateParentColumnValues = new ContentValues();
        updateParentColumnValues.put(Task.Column.PARENT.value(), 0);
        db.update("task", updateParentColumnValues, "parent IS NULL", null);

        ContentValues updateChildrenColumnValues = new ContentValues();
        updateChildrenColumnValues.put(Task.Column.CHILDREN.value(), 0);
        db.update("task", updateChildrenColumnValues, "children IS NULL", null);

        ContentValues updateTypeColumnValues = new ContentValues();
        updateTypeColumnValues.put(Task.Column.TYPE.value(), 0);
        db.update("task", updateTypeColumnValues, "type IS NULL", null);
        // The database handle is closed and the DAO destroyed before the marker is written; an
        // exception before this point leaves the marker below 5, so the step runs again.
        db.close();
        taskDAO.destroy();

        prefs.edit().putInt("fix_null_values", 5).commit();
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "fix_null_values", ex);
    }

    try {
      // Renames case-insensitive title clashes among folders, then among contexts, by appending an
      // underscore. For example, with folders Work (id 1) and work (id 2), f1 = Work matches f2 =
      // work, which becomes work_ and is saved. When f1 reaches that renamed object, it no longer
      // matches Work.
      if (prefs.getInt("fix_duplicated_folders", 0) < 18) {
        FolderDAOImpl dao = new FolderDAOImpl(Welcome.this);
        List<Folder> folders = dao.findAll();
        for(final Folder f1 : folders) {
          for(Folder f2 : folders) {
            if (f1.getTitle().equalsIgnoreCase(f2.getTitle()) && f1.getId() != f2.getId()) {
              f2.setTitle(f2.getTitle() + "_");
              dao.update(f2);
              // After one rename the loop moves on to the next f1; both loops share the same
              // objects, so later comparisons see the renamed title.
              break;
            }
          }
        }
        dao.destroy();

        ContextDAOImpl contextDAO = new ContextDAOImpl(Welcome.this);
        List<GtdContext> contexts = contextDAO.findAll();
        for(final GtdContext c1 : contexts) {
          for(GtdContext c2 : contexts) {
            if (c1.getTitle().equalsIgnoreCase(c2.getTitle()) && c1.getId() != c2.getId()) {
              c2.setTitle(c2.getTitle() + "_");
              contextDAO.update(c2);
              break;
            }
          }
        }
        contextDAO.destroy();
        prefs.edit().putInt("fix_duplicated_folders", 18).commit();
      }
    } catch (Exception e) {
      Log.e(TAG, "fix_duplicated_folders", e);
    }
    try {
      // The remaining steps follow the same pattern, each with its own marker and target; two of
      // them take their keys from string resources and the others use literal keys.
      if (prefs.getInt(getString(R.string.pref_build_counters), 0) < 19) {
        DbMaintenance.rebuildChildren(Welcome.this);
        prefs.edit().putInt(getString(R.string.pref_build_counters), 19).commit();
        Logger.d(TAG, "Counters built");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "pref_build_counters", ex);
    }

    try {
      if (prefs.getInt(getString(R.string.pref_fix_goal_orphans), 0) < 1) {
        DbMaintenance.fixGoalOrphans(Welcome.this);
        prefs.edit().putInt(getString(R.string.pref_fix_goal_orphans), 1).commit();
        Log.d(TAG, "Goal orphans fixed");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "pref_fix_goal_orphans", ex);
    }

    try {
      if (prefs.getInt("pref_fix_hide_until_with_date", 0) < 2) {
        DbMaintenance.fixHideUntilWithTime(Welcome.this);
        prefs.edit().putInt("pref_fix_hide_until_with_date", 2).commit();
        Log.d(TAG, "Hide until with time fixed");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "pref_fix_hide_until_with_date", ex);
    }

    try {
      // Besides fixing tags in the database, this step clears the saved status, context and tag
      // filters in the same commit as its marker, so those filters are dropped exactly once.
      if (prefs.getInt("pref_fix_tag_delimiter", 0) < 320) {
        DbMaintenance.fixTagDelimiter(Welcome.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_fix_tag_delimiter", 320);
        editor.remove(getString(R.string.key_pref_filter_on_status));
        editor.remove(getString(R.string.key_pref_filter_on_contexts));
        editor.remove(getString(R.string.key_pref_filter_on_tags));
        editor.commit();

        Log.d(TAG, "Tag delimiter fixed");
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "pref_fix_tag_delimiter", ex);
    }

    Intent mIntent = getIntent();
    Uri uri = mIntent.getData();
    // Every path through the routing below ends with finish() unless an exception is thrown, so
    // Welcome does not stay on the back stack.
    boolean badgeClick = mIntent.getBooleanExtra("WIDGET_BADGE_CLICK", false);

    // Check if it was from widget
    if (badgeClick) {
      Intent showTaskIntent = new Intent(Welcome.this, TaskList.class);
      showTaskIntent.putExtra("TASKLIST_TYPE", TaskListType.HOTLIST.name());
      showTaskIntent.setAction("WIDGET_BADGE_CLICK");
      // FLAG_ACTIVITY_CLEAR_TOP reuses a TaskList already in the task by closing the activities
      // above it, instead of stacking another instance.
      showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(showTaskIntent);

    } else if (isEvernoteFilter(uri)) {
      List<String> paths = uri.getPathSegments();
      int count = paths != null ? paths.size() : 0;
      // A note link needs more than three path segments: /u/name/n/guid gives the segments u,
      // name, n and guid, with the guid at index 3. The Evernote app must also be installed.
      if (count > 3 && IntentUtility.isAppInstalledOrNot(Welcome.this, "com.evernote")) {
        // /u/username/n/guid
        String guid = paths.get(3);
        Intent enNote = new Intent("com.evernote.action.VIEW_NOTE");
        enNote.putExtra("NOTE_GUID", guid);
        startActivity(enNote);
      } else {

        // startsWith("http") covers both http and https. Any other scheme, such as evernote, opens
        // nothing and the activity just finishes. This branch returns early, so the finish() below
        // is not reached a second time.
        if (uri.getScheme().startsWith("http")) {
          Intent viewBrowser = new Intent(Intent.ACTION_VIEW, uri);
          Intent chooser = Intent.createChooser(viewBrowser, "Chose browser");
          startActivity(chooser);
        }
        finish();
        return;
      }
    } else {
      Intent appIntent = new Intent(Welcome.this, Dashboard.class);
      startActivity(appIntent);
    }

    finish();
  }

  private boolean isEvernoteFilter(Uri uri) {
    if (uri == null) {
      return false;
    }

    if( "evernote".equals(uri.getScheme()) ) {
      return true;
    }
    if (uri.getHost() != null && uri.getHost().equals("www.evernote.com")) {
      return true;
    }
    if (uri.getHost() != null && uri.getHost().contains("yinxiang.com")) {
      return true;
    }

    return false;
  }

  // Fix values in Preferences after changes
  public static void fixThings(Context ctx) {

    try {
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      // Converts the vibrate setting from a boolean to a string value: true, or a missing value,
      // becomes vibrate_always, and false becomes vibrate_never.
      if (defaultPrefs.getInt("fix_vibrate_always", 0) < 2) {
        // If the key already holds a string, getBoolean throws ClassCastException. The inner catch
        // swallows it, so the marker below is still set and the conversion is not tried again.
        try {
          final boolean vibrate = defaultPrefs.getBoolean(ctx.getString(R.string.key_pref_vibrate), true);
          final String vibrateValue = vibrate ? "vibrate_always" : "vibrate_never";
          // The key is removed and committed before the string is put under the same key.
          defaultPrefs.edit().remove(ctx.getString(R.string.key_pref_vibrate)).commit();
          defaultPrefs.edit().putString(ctx.getString(R.string.key_pref_vibrate), vibrateValue).commit();
        } catch (Exception ignoreMe) { }
        defaultPrefs.edit().putInt("fix_vibrate_always", 2).commit();
      }
    }
    catch (Exception ex) {
      Log.e(TAG, "fixThings", ex);
    }

  }

  public static boolean showStartupChangeLog(Context ctx, boolean forceShow) {
    int currentVersion = IntentUtility.getCurrentVersion(ctx);

    SharedPreferences prefs = ctx.getSharedPreferences(MyPrefsBackupAgent.PREFS, Activity.MODE_PRIVATE);
    // The stored version is overwritten before the comparison is used, so the dialog appears once
    // per version change. On first run the stored value is 0, which differs from any nonzero
    // current version. The method returns true only when the dialog is shown.
    int prevVer = prefs.getInt(ctx.getString(R.string.key_pref_current_version), 0);
    prefs.edit().putInt(ctx.getString(R.string.key_pref_current_version), currentVersion).apply();

    if (prevVer != currentVersion || forceShow) {
      View view = createDialogView(ctx, "changelog");
      // The dialog is not cancelable, so only the OK button, which dismisses it, closes it.
      AlertDialog dialogBox = new AlertDialog.Builder(ctx).setCancelable(false).create();
      dialogBox.setTitle(R.string.pref_changelog);
      dialogBox.setView(view);
      dialogBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      dialogBox.show();
      return true;
    }
    return false;
  }

  /**
   * Loads the named asset file into the WebView of the inflated changelog layout; htmlFile is a
   * path relative to the assets folder, used as given.
   */
  private static View createDialogView(Context context, String htmlFile) {
    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup layout = (ViewGroup)mInflater.inflate(R.layout.dialog_changelog, null, false);
    WebView wv = (WebView)layout.findViewById(R.id.changelog);
    wv.loadUrl("file:///android_asset/" + htmlFile);
    return layout;
  }

  /**
   * Looks up a raw resource by name in the application package; getIdentifier returns 0 when there
   * is none, and the method then returns null.
   */
  public static String getRawData(Context ctx, String fileName) {
    try {
      String packageName = ctx.getApplicationContext().getPackageName();
      Resources resources = ctx.getApplicationContext().getResources();

      int resourceId = resources.getIdentifier(fileName, "raw", packageName);
      if (resourceId != 0x0) {
        InputStream is = resources.openRawResource(resourceId);
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String line;
        // readLine strips line endings and the loop adds none back, so a file with lines a and b
        // yields ab; an IOException yields null.
        while ((line = br.readLine()) != null)
          sb.append(line);
        br.close();
        return sb.toString();
      }
      else  {
        return null;
      }
    }
    catch (IOException ex) {
      return null;
    }
  }

  /**
   * This and the lifecycle overrides that follow only call the superclass.
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
