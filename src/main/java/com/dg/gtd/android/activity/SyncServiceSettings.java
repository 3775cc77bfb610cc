/*
 * Shows and edits the settings of the cloud sync service stored under "CLOUDING_SERVICE": which
 * service is set, the last automatic sync, the conflict rule, the auto-sync interval and the
 * encryption toggle. The buttons start the clouding intent from IntentUtils with an "operation"
 * extra for settings, auto-sync setup, the changelog, and reset or full sync. Reset and full sync
 * first confirm in a dialog and record mOperation. They then either run a BackupThread or go
 * straight to onBackupCompleted, the BackupListener callback that prepares local data and starts
 * the sync. Turning encryption on needs a stored key, which a disclaimer dialog and a password
 * dialog collect. Going back returns RESULT_OK with the starting intent, which may carry a
 * "change_service" flag.
 */
package com.dg.gtd.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.adapter.StringAdapter;
import com.dg.gtd.android.backup.BackupListener;
import com.dg.gtd.android.backup.BackupThread;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.sync.UtilitySync;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.android.utility.HexBin;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class SyncServiceSettings extends AbstractFragmentActivity implements BackupListener {
	/**
	 * Log tag passed to Logger.d in the dialog and backup callbacks.
	 */
	private static final String TAG = SyncServiceSettings.class.getSimpleName();

	/**
	 * Request code for the sync started at the end of onBackupCompleted.
	 */
	private static final int INTENT_SYNCHRONIZE_NOW = 1;
	/**
	 * Request code whose RESULT_OK reply carries the chosen interval text that onActivityResult
	 * shows and saves.
	 */
	private static final int INTENT_CONF_AUTOSYNC = 2;
	private static final int INTENT_AUTHENTICATE = 3;

	/**
	 * Dialog ids for showDialog/onCreateDialog; they are also stored in mOperation and passed to
	 * onBackupCompleted to choose between reset and full sync.
	 */
	private static final int DIALOG_RESET_SYNC = 3;
	private static final int DIALOG_FULL_SYNC = 4;

	/**
	 * Name of the configured service, read once in onCreate; an empty string means none is set,
	 * and the value decides which rows and menu items appear.
	 */
	private String mCloudingService;
	/**
	 * Operation chosen in the last confirmed dialog, kept so onBackupCompleted can recover it when
	 * it is called with -1.
	 */
	private int mOperation;

	/**
	 * The intent that started this activity; extras put on it here reach the caller through
	 * setResult in the back callback.
	 */
	private Intent mIntent;

	/**
	 * Preference key for the interval label; onActivityResult reads a result extra with the same
	 * literal name.
	 */
	public static final String SYNC_INTERVAL = "sync_interval";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sync_settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getSupportActionBar is non-null here because setSupportActionBar has just installed the
		// toolbar.
		getSupportActionBar().setTitle(R.string.sync_service_settings);

		mIntent = getIntent();

		final SharedPreferences prefs = ApplUtility.getPreferences(this);
		// The "" default makes noService true below when no service was ever chosen.
		mCloudingService = prefs.getString("CLOUDING_SERVICE", "");

		TextView txtNoteText = findViewById(R.id.cloudingServiceName);
		txtNoteText.setText(mCloudingService);

		findViewById(R.id.btn_service).setOnClickListener(onServicePress);
		findViewById(R.id.btn_authoritative_source).setOnClickListener(onAuthoritativeSourcePress);
		findViewById(R.id.btn_sync_reset).setOnClickListener(onResetPress);
		findViewById(R.id.btn_full_sync).setOnClickListener(onFullSyncPress);
		findViewById(R.id.btn_auto_sync).setOnClickListener(onAutoSyncPress);
		findViewById(R.id.btn_sync_changelog).setOnClickListener(onChangelogPress);

		boolean noService = TextUtils.isEmpty(mCloudingService);
		IntentUtility.isIntentAvailable(this, IntentUtils.getCloudingIntent(this, DgtIntent.CloudingService.Toodledo));
		// Only whether the Dropbox clouding intent resolves decides whether switching is offered.
		boolean dropboxAvailable = IntentUtility.isIntentAvailable(this, IntentUtils.getCloudingIntent(this, DgtIntent.CloudingService.Dropbox));

		// Switching is enabled only when a service is set and that intent resolves; otherwise only
		// the disabled label is visible.
		if (!noService && dropboxAvailable) {
			findViewById(R.id.btn_switch_sync_service).setOnClickListener(onSwitchSyncServicePress);
			findViewById(R.id.lbl_switch_sync_service).setVisibility(View.VISIBLE);
			findViewById(R.id.lbl_switch_sync_service_dis).setVisibility(View.GONE);
		} else {
			findViewById(R.id.lbl_switch_sync_service).setVisibility(View.GONE);
			findViewById(R.id.lbl_switch_sync_service_dis).setVisibility(View.VISIBLE);
		}

		// The Toodledo service gets the interval and auto-sync rows, and any other value, empty
		// included, gets the conflict rule and encryption rows; the two branches show and hide the
		// same six views in opposite ways.
		if (DgtIntent.CloudingService.Toodledo.name().equals(mCloudingService)) {
			// Shows the "disabled" string until onActivityResult has saved an interval.
			String intervalTitle = prefs.getString(SYNC_INTERVAL, getString(R.string.disabled));
			TextView txtInterval = findViewById(R.id.interval);
			txtInterval.setText(intervalTitle);
			findViewById(R.id.divider_interval).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_auto_sync).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_authoritative_source).setVisibility(View.GONE);
			findViewById(R.id.btn_authoritative_source).setVisibility(View.GONE);
			findViewById(R.id.divider_encryption).setVisibility(View.GONE);
			findViewById(R.id.btn_encryption).setVisibility(View.GONE);
		} else {
			findViewById(R.id.divider_interval).setVisibility(View.GONE);
			findViewById(R.id.btn_auto_sync).setVisibility(View.GONE);
			findViewById(R.id.divider_authoritative_source).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_authoritative_source).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_encryption).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_encryption).setVisibility(View.VISIBLE);
		}

		bindEncryptionOption();

		renderLastSync();
		renderAuthoritativeSource();

		// Registered with this activity as lifecycle owner, so the callback is dropped when the
		// activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Maps the stored rule value to its label through two parallel arrays: index i of the values
	 * array matches index i of the entries. If the stored value equals the second value, the
	 * second entry is shown. If nothing matches, the label keeps its previous text.
	 */
	private void renderAuthoritativeSource() {
		String selAuthoritativeSource = ApplUtility.getPreferences(this).getString(getString(R.string.key_pref_sync_authoritative_source),
				getString(R.string.def_pref_sync_authoritative_source));

		String[] rules = getResources().getStringArray(R.array.sync_conflict_rule_entries);
		String[] vales = getResources().getStringArray(R.array.sync_conflict_rule_values);

		// The loop is bounded by the entries array, so the values array must be at least as long.
		int cnt = rules.length;

		for (int i = 0; i < cnt; i++) {
			if (vales[i].equals(selAuthoritativeSource)) {
				((TextView) findViewById(R.id.authoritativeSource)).setText(rules[i]);
				break;
			}
		}
	}


	private void renderLastSync() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		// 0 is the default when no automatic sync has been recorded; the label then stays in its
		// layout state.
		long lastSync = prefs.getLong("lastAutSync", 0);
		if (lastSync == 0) {
			return;
		}

		// Chooses a 24-hour pattern when the time-format preference is true, otherwise a 12-hour
		// pattern with an AM/PM marker.
		String timeFormat = prefs.getBoolean(getString(R.string.key_pref_time_format),
				Boolean.parseBoolean(getString(R.string.def_use_24h_format))) ? "kk:mm" : "hh:mm aa";
		String dateFormat = prefs.getString(getString(R.string.key_pref_long_date_format),
				getString(R.string.def_long_date_format));

		TextView lblLastSync = findViewById(R.id.lastSync);
		lblLastSync.setVisibility(View.VISIBLE);

		// Builds the text as the title, a line break, then "date @ time", both formatted from the
		// same timestamp.
		lblLastSync.setText(getString(R.string.sync_last_auto_sync) + "\n" + GuiHelper.formatDateOrNone(this, lastSync, dateFormat) +
				" @ " + GuiHelper.formatTimeOrNone(this, lastSync, true, timeFormat));
	}

	private View.OnClickListener onServicePress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns without doing anything when the availability check fails.
			if (!CloudingUtility.isSyncServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			Intent intent = IntentUtils.getCloudingIntent(SyncServiceSettings.this);
			intent.putExtra("operation", DgtIntent.Operation.SYNC_SETTINGS.getOperationName());
			startActivityForResult(intent, INTENT_AUTHENTICATE);
		}
	};

	private View.OnClickListener onAuthoritativeSourcePress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// final so the list click listener below can write to the same preferences object.
			final SharedPreferences prefs = ApplUtility.getPreferences(SyncServiceSettings.this);
			String selAuthoritativeSource = prefs.getString(getString(R.string.key_pref_sync_authoritative_source),
					getString(R.string.def_pref_sync_authoritative_source));

			String[] rules = getResources().getStringArray(R.array.sync_conflict_rule_entries);

			// The stored value is parsed as the selected row index, so a non-numeric value throws
			// NumberFormatException here.
			StringAdapter adapter = new StringAdapter(SyncServiceSettings.this, Integer.parseInt(selAuthoritativeSource), rules);
			new AlertDialog.Builder(SyncServiceSettings.this)
					.setTitle(R.string.sync_authoritative_source)
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the tapped row index as the rule value, so tapping the third
							// row stores "2"; commit writes synchronously before
							// renderAuthoritativeSource reads it back.
							prefs.edit().putString(getString(R.string.key_pref_sync_authoritative_source), Integer.toString(which)).commit();
							renderAuthoritativeSource();
						}
					})
					.create()
					.show();
		}
	};

	private View.OnClickListener onSwitchSyncServicePress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The flag goes on mIntent, which the back callback returns to the caller.
			mIntent.putExtra("change_service", Boolean.TRUE);
			// Goes through the dispatcher so the registered callback sets the result before the
			// activity closes.
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

	private View.OnClickListener onResetPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both the sync check and the backup check must pass before the confirmation dialog
			// opens.
			if (!CloudingUtility.isSyncServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			if (!CloudingUtility.isBackupServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			// With showDialog, onCreateDialog builds the dialog for an id once and reuses it, so
			// its message keeps the service name from the first time it was shown.
			showDialog(DIALOG_RESET_SYNC);
		}
	};

	private View.OnClickListener onFullSyncPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!CloudingUtility.isSyncServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			if (!CloudingUtility.isBackupServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			// Same two checks as reset, then the full-sync confirmation.
			showDialog(DIALOG_FULL_SYNC);
		}
	};

	private View.OnClickListener onAutoSyncPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!CloudingUtility.isSyncServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			if (!CloudingUtility.isBackupServiceAvailable(SyncServiceSettings.this, true, true)) {
				return;
			}
			// The reply comes back under INTENT_CONF_AUTOSYNC, and onActivityResult reads the
			// interval from it.
			Intent intent = IntentUtils.getCloudingIntent(SyncServiceSettings.this);
			intent.putExtra("operation", DgtIntent.Operation.AUTO_SYNCHRONIZE.getOperationName());
			startActivityForResult(intent, INTENT_CONF_AUTOSYNC);
		}
	};

	private View.OnClickListener onChangelogPress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = IntentUtils.getCloudingIntent(SyncServiceSettings.this);
			intent.putExtra("operation", DgtIntent.Operation.VIEW_CHANGELOG.getOperationName());
			// Started without a request code because no result is used.
			startActivity(intent);
		}
	};

	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) /* enabled by default */ {
		@Override
		public void handleOnBackPressed() {
			// Sets the result before finishing so the caller receives mIntent's extras, for
			// example "change_service".
			setResult(RESULT_OK, IntentUtility.getTrustedIntent(mIntent, SyncServiceSettings.this));
			// Disabling first makes the re-dispatched back press fall through to the default
			// handling, which finishes the activity instead of calling this callback again.
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d(TAG, "Called onCreateDialog()");

		AlertDialog dialog = null;

		// Any id other than the two dialog constants returns null.
		switch (id) {
			case DIALOG_RESET_SYNC:
				dialog = new AlertDialog.Builder(SyncServiceSettings.this)
						.setIcon(R.drawable.arrow_left_red)
						.setTitle(R.string.reset_warning_title)
						.setMessage(String.format(getString(R.string.reset_sync_message), mCloudingService))
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Recorded before the backup starts so onBackupCompleted can
								// recover the choice if it is called with -1.
								mOperation = DIALOG_RESET_SYNC;

								SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
								// A missing preference counts as true, so a backup runs unless the
								// user turned it off.
								boolean doBackup = prefs.getBoolean(getString(R.string.key_pref_backup_before_sync), true);

								if (doBackup) {
									// The backup reports back to this activity through
									// onBackupCompleted, which then starts the sync.
									BackupThread bThread = new BackupThread(SyncServiceSettings.this, 2, null);
									bThread.execute();
								} else {
									// With no backup, the same completion path runs at once with
									// the recorded operation.
									onBackupCompleted(mOperation);
								}

								dialog.dismiss();
							}
						}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				break;
			case DIALOG_FULL_SYNC:
				dialog = new AlertDialog.Builder(SyncServiceSettings.this)
						.setIcon(R.drawable.arrow_left_right)
						.setTitle(R.string.reset_warning_title)
						.setMessage(String.format(getString(R.string.full_sync_message), mCloudingService))
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Same flow as the reset dialog; only the recorded operation
								// differs.
								mOperation = DIALOG_FULL_SYNC;

								SharedPreferences prefs = getSharedPreferences("com.dg.gtd.android.lite_preferences", MODE_PRIVATE);
								boolean doBackup = prefs.getBoolean(getString(R.string.key_pref_backup_before_sync), true);

								if (doBackup) {
									BackupThread bThread = new BackupThread(SyncServiceSettings.this, 2, null);
									bThread.execute();
								} else {
									onBackupCompleted(mOperation);
								}

								dialog.dismiss();
							}
						}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				break;
		}

		return dialog;
	}

	@Override
	public void onBackupCompleted(int dialogId) {
		// -1 means "use the operation recorded in the dialog".
		if (dialogId == -1) {
			dialogId = mOperation;
		}

		Intent intent = IntentUtils.getCloudingIntent(this);

		if (dialogId == DIALOG_RESET_SYNC) {
			Logger.d(TAG, "reset");
			// Reset clears the local database through DbAdapter before asking the service for a
			// reset sync.
			DbAdapter dbHelper = DbAdapter.getInstance(this);
			dbHelper.reset();
			intent.putExtra("operation", DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName());
		} else if (dialogId == DIALOG_FULL_SYNC) {
			// Full sync keeps local data but clears external ids, and sends the same reset
			// operation.
			UtilitySync.resetExternalId(this);
			intent.putExtra("operation", DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName());
		}

		Logger.d(TAG, "sync");
		// Any dialogId other than 3 or 4 starts the clouding intent with no "operation" extra.
		startActivityForResult(intent, INTENT_SYNCHRONIZE_NOW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only RESULT_OK replies are handled; other result codes change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == INTENT_CONF_AUTOSYNC) {
				// Shows the interval text from the reply and saves it, so the label in onCreate
				// matches it next time.
				String intervalTitle = data.getStringExtra("sync_interval");
				TextView txtInterval = findViewById(R.id.interval);
				txtInterval.setText(intervalTitle);
				SharedPreferences prefs = ApplUtility.getPreferences(this);
				prefs.edit().putString(SYNC_INTERVAL, intervalTitle).commit();
			} else if (requestCode == DIALOG_FULL_SYNC) {
				onBackupCompleted(mOperation);
			}
		}
	}

	private void bindEncryptionOption() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		// Encryption counts as off when the key is missing, which is how clickHandler turns it
		// off.
		boolean encryption = prefs.getBoolean(getString(R.string.key_pref_sync_encryption), false);
		if (encryption) {
			((ImageView) findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_on);
		} else {
			((ImageView) findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_off);
		}
	}

	/**
	 * Only the encryption row is handled. Turning it off removes the flag. Turning it on sets the
	 * flag at once only if a key is already stored; otherwise it opens the disclaimer that leads
	 * to setEncryptionPassword.
	 */
	public void clickHandler(View view) {
		final SharedPreferences prefs = ApplUtility.getPreferences(this);

		switch (view.getId()) {
			case R.id.btn_encryption:
				boolean enabled = prefs.getBoolean(getString(R.string.key_pref_sync_encryption), false);
				if (enabled) {
					prefs.edit().remove(getString(R.string.key_pref_sync_encryption)).commit();
					bindEncryptionOption();
				} else {
					String password = prefs.getString(getString(R.string.key_pref_sync_encryption_key), null);
					if (password != null) {
						prefs.edit().putBoolean(getString(R.string.key_pref_sync_encryption), true).commit();
						bindEncryptionOption();
					} else {
						createMyDialog(R.id.menu_reset_password).show();
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for the Dropbox and FTP services; true is returned either way.
		if (DgtIntent.CloudingService.Dropbox.name().equals(mCloudingService) || DgtIntent.CloudingService.FTP.name().equals(mCloudingService)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_sync_service_settings, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the reset-password item opens a dialog, but true is returned for every item.
		if (item.getItemId() == R.id.menu_reset_password) {
			createMyDialog(R.id.menu_reset_password).show();
		}
		return true;
	}

	/**
	 * Builds the dialog for the given id, or returns null for any id other than
	 * menu_reset_password; Continue opens the password dialog.
	 */
	private Dialog createMyDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case R.id.menu_reset_password:
				dialog = new AlertDialog.Builder(SyncServiceSettings.this)
						.setIcon(R.drawable.ic_warning)
						.setTitle(R.string.menu_reset_encryption_password)
						.setMessage(getDisclaimer())
						.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setEncryptionPassword();
								dialog.cancel();
							}
						})
						.create();
				break;
		}
		return dialog;
	}

	private Spanned getDisclaimer() {
		// get the raw disclaimer data
		String message = Welcome.getRawData(this, "encryption_disclaimer");
		// The raw text is parsed as HTML so its markup shows as styled text.
		return Html.fromHtml(message);
	}

	/**
	 * Collects a new encryption key. OK stores the password as hex of its UTF-8 bytes and sets the
	 * encryption flag, then refreshes the icon. For "ab" the bytes 0x61 0x62 are stored as a hex
	 * string.
	 */
	private void setEncryptionPassword() {
		final SharedPreferences prefs = ApplUtility.getPreferences(this);
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.backup_encryption_pwd, (ViewGroup) this.findViewById(R.id.layout_root));

		final EditText password = view.findViewById(R.id.password);
		final EditText confirmPassword = view.findViewById(R.id.confirm_password);
		final CheckBox showPassword = view.findViewById(R.id.show_password);
		final CheckBox agreement = view.findViewById(R.id.agreement);

		// Both fields strip whitespace as it is typed, so the comparison in enableEncryption sees
		// passwords with no spaces in them.
		password.setFilters(new InputFilter[]{filter});
		confirmPassword.setFilters(new InputFilter[]{filter});

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.encryption)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The key is committed before the flag, so the flag is never set
							// without a key written first.
							prefs.edit().putString(getString(R.string.key_pref_sync_encryption_key),
									HexBin.encode(password.getText().toString().getBytes("UTF-8"))).commit();
							prefs.edit().putBoolean(getString(R.string.key_pref_sync_encryption), true).commit();
						} catch (UnsupportedEncodingException e) {
							// do nothing
						}
						bindEncryptionOption();
					}
				}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		showPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked shows plain text; unchecked sets the password variation back so input is
				// masked.
				if (showPassword.isChecked()) {
					password.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		builder.setView(view);

		AlertDialog dialog = builder.create();
		// The dialog is shown before getButton because AlertDialog creates its buttons only when
		// shown; before that the call returns null.
		dialog.show();

		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK stays disabled until enableEncryption finds valid input.
		positiveButton.setEnabled(false);

		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				InputFilter filter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int sstart, int send, Spanned dest, int dstart, int dend) {
						return null;
					}
				};

				// Checks again after every change to the password field.
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});

		confirmPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The confirm field runs the same check, so editing either field updates the
				// button.
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});

		agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking or clearing the agreement box also runs the check again.
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});
	}

	private void enableEncryption(EditText password, EditText confirmPassword, CheckBox agreement, Button positiveButton) {
		String passStr = password.getText().toString().trim();
		String confirmPassStr = confirmPassword.getText().toString().trim();

		// Both trimmed values must be non-empty and equal, and the agreement box must be checked.
		// "abc" in both fields with the box clear keeps OK disabled.
		if (passStr.length() > 0 && confirmPassStr.length() > 0 && passStr.equals(confirmPassStr) && agreement.isChecked()) {
			positiveButton.setEnabled(true);
		} else {
			positiveButton.setEnabled(false);
		}
	}

	// Strips whitespace from password input
	private InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int sstart, int send, Spanned dest, int dstart, int dend) {
			// An editable source is changed in place and returned. Any other source is copied
			// without its whitespace, so pasting "a b" inserts "ab".
			if (source instanceof SpannableStringBuilder) {
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				// Walks from the end so each deletion shifts only characters already visited.
				for (int i = send - 1; i >= sstart; i--) {
					char currentChar = source.charAt(i);
					if (Character.isWhitespace(currentChar)) {
						sourceAsSpannableBuilder.delete(i, i + 1);
					}
				}
				return source;
			} else {
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = sstart; i < send; i++) {
					char currentChar = source.charAt(i);
					if (!Character.isWhitespace(currentChar)) {
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
		}
	};
}
