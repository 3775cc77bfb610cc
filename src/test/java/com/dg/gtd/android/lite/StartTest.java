/*
 * Drives the app's entry points under Robolectric. The launcher activity Welcome is started, its
 * stored preference counter and next-started intent are checked, and that intent is then handed to
 * Dashboard. Dashboard must leave folders and contexts in the database and show a notification
 * permission prompt. The second test resolves three view links to Welcome and checks where Welcome
 * forwards each one, first with no note app package installed and then with one.
 */
package com.dg.gtd.android.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dg.gtd.android.AppTestCase;
import com.dg.gtd.android.activity.Dashboard;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void launcherRunsMigrationsAndOpensDashboardThatSeedsDefaults() {
		Welcome welcome = start(Welcome.class);

		assertTrue(welcome.isFinishing());
		// Reading 5 here, against the default of 0 for an unwritten key, is how the test sees that
		// Welcome stored its migration marker.
		assertEquals(5, ctx.getSharedPreferences(MyPrefsBackupAgent.PREFS, Activity.MODE_PRIVATE)
				.getInt("fix_null_values", 0));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());

		Dashboard dashboard = start(Dashboard.class, next);
		assertFalse(new FolderDAOImpl(ctx).findAll().isEmpty());
		assertFalse(new ContextDAOImpl(ctx).findAll().isEmpty());

		// the notification permission prompt asks the system for it on OK
		String ask = ctx.getString(R.string.permission_POST_NOTIFICATIONS_summary);
		// Every dialog shown so far is scanned, and only the one whose message equals the
		// permission summary has its OK button clicked, so other dialogs stay untouched.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (message != null && ask.contentEquals(message.getText())) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		idle();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
				shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void linksOpenWelcomeThatSendsThemToTheNoteAppOrABrowser() {
		String[] links = {"evernote:///view/1/s1/abc/abc/", "https://www.evernote.com/u/me/n/abc", "https://app.yinxiang.com/u/me/n/abc"};
		for (String link : links) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
			// The link is the assertion message, so a failure names which of the three links did
			// not resolve to Welcome.
			assertEquals(link, Welcome.class.getName(), ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
			// without the note app, web links go to a browser chooser and the scheme-only link just closes
			Intent next = shadowOf(start(Welcome.class, view)).getNextStartedActivity();
			if (link.startsWith("http")) assertEquals(link, Intent.ACTION_CHOOSER, next.getAction());
			else assertNull(next);
		}
		PackageInfo noteApp = new PackageInfo();
		noteApp.packageName = "com.evernote";
		// Registering a package under this name switches Welcome from the browser path to the note
		// app path. After that, both the scheme-only link and the web links give the note action
		// with the id "abc" taken from the link.
		shadowOf(ctx.getPackageManager()).installPackage(noteApp);
		for (String link : links) {
			Intent next = shadowOf(start(Welcome.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))).getNextStartedActivity();
			assertEquals("com.evernote.action.VIEW_NOTE", next.getAction());
			assertEquals("abc", next.getStringExtra("NOTE_GUID"));
		}
	}
}
