/*
 * Runs the backup settings screen, where each button tap reaches clickHandler. clickHandler reads
 * or writes the shared preferences and then redraws the affected part of the screen through
 * bindView, bindPurgingOption or bindEncryptionOption. Folder picking and Dropbox sign-in run in
 * other activities, and their results come back through the two registered launchers, which store
 * the choice and rebind. Time picks land in mTimeSetListener, which stores the time and calls
 * scheduleBackup. scheduleBackup turns the stored hour and minute into the next exact alarm, or
 * for a zero time cancels it through cancelAlarm. Setting the encryption password first opens a
 * warning dialog, then a password dialog whose OK button stays disabled until enableEncryption's
 * checks pass.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.Logger;
import com.dg.android.common.PendingIntentHelper;
import com.dg.android.common.StorageHelper;
import com.dg.cloud.dropbox.UserActivity;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.backup.BackupManager.BackupDestination;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.intent.MyBroadcastReceiver;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.lite.Welcome;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.CloudingUtility;
import com.dg.gtd.android.utility.HexBin;
import com.dg.gtd.md.AbstractFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * storageHelper is only created in onResume, so bindView and the folder branch of clickHandler
 * must not run before the first resume.
 */
public class BackupSettings extends AbstractFragmentActivity {
	private static final String TAG = BackupSettings.class.getSimpleName();

	/**
	 * Filled by setPrefs on each resume. mTimePattern formats the schedule label, and h24 picks
	 * the clock mode of the time picker.
	 */
	protected String mTimePattern;
	protected boolean h24;
	protected String mDateLongPattern;
	protected String mDateShortPattern;
	/**
	 * Set to 505 by the schedule button and to the requested id by onCreateDialog. onTimeSet
	 * stores a time only while it equals 505.
	 */
	protected int mDialogId;


	/**
	 * This is a zero-based wheel index, not the file count: the wheel starts at 10, so index 0
	 * means 10 files and index 390 means 400.
	 */
	private int mRows;

	private StorageHelper storageHelper;

	/**
	 * Copies the wheel's new index into mRows so the dialog's OK handler can read it back.
	 */
	private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			mRows = newValue;
		}
	};

	/**
	 * Removes whitespace from text typed or pasted into both password fields, so a password can
	 * never contain spaces.
	 */
	private InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// An editable builder source is edited in place. The walk runs from the end backward
			// so that each deletion doesn't shift indexes still to be checked; for example "a b"
			// loses index 1 and becomes "ab".
			if (source instanceof SpannableStringBuilder) {
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				for (int i = end - 1; i >= start ; i--) {
					char currentChar = source.charAt(i);
					if (Character.isWhitespace(currentChar)) {
						sourceAsSpannableBuilder.delete(i, i + 1);
					}
				}
				return source;
			} else {
				// For other sources, a new string is built from only the non-whitespace chars in
				// start..end, and returning it replaces that range; an input of two spaces becomes
				// empty.
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = start; i < end; i++) {
					char currentChar = source.charAt(i);
					if (!Character.isWhitespace(currentChar)) {
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
		}
	};

	/**
	 * Receives the folder chosen in the picker opened by the btn_sdcard_path branch. A cancel,
	 * missing data or a null uri leaves the stored folder unchanged.
	 */
	final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				if (result.getData() != null) {
					Uri uri = result.getData().getData();
					if (uri != null) {
						Logger.d(TAG, "uri=" + uri);
						Logger.d(TAG, "uri.getLastPathSegment()=" + uri.getLastPathSegment());
						try {
							// The uri permission is taken before the uri is stored. If taking it
							// throws, the save is skipped and the message is shown in the error
							// view instead.
							storageHelper.updatePersistUriPermissions(this, uri);
							ApplUtility.getPreferences(this).edit()
								.putString(getString(R.string.key_pref_backup_folder), uri.toString())
								.apply();
							bindView(ApplUtility.getPreferences(this));
						} catch (Throwable e) {
							Logger.e(TAG, "Failed to takePersistableUriPermission", e);
							TextView errorView = findViewById(com.dg.cloud.dropbox.R.id.error);
							errorView.setVisibility(View.VISIBLE);
							errorView.setText(e.getMessage());
						}
					}
				}
			}
		});

	/**
	 * Runs whenever the Dropbox sign-in activity returns, whatever its result code. The
	 * destination switches to SDCARD_DROPBOX only if CloudingUtility now reports that service as
	 * available.
	 */
	final ActivityResultLauncher<Intent> mStartDropboxSigninForResult = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), result -> {
			if (CloudingUtility.isBackupServiceAvailable(this, BackupDestination.SDCARD_DROPBOX)) {
				SharedPreferences prefs = ApplUtility.getPreferences(this);
				prefs.edit()
					.putString(getString(R.string.key_pref_backup_destination), BackupDestination.SDCARD_DROPBOX.name())
					.apply();
				bindView(prefs);
			}
		});

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Context context = BackupSettings.this;
			SharedPreferences prefs = ApplUtility.getPreferences(context);
			if (mDialogId == 505) {
				// Only the hour and minute come from the picker, placed on today's date. Seconds
				// and millis are cleared so the stored value falls on an exact minute.
				Calendar scheduledCal = Calendar.getInstance();
				scheduledCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				scheduledCal.set(Calendar.MINUTE, minute);
				scheduledCal.set(Calendar.SECOND, 0);
				scheduledCal.set(Calendar.MILLISECOND, 0);
				// commit writes synchronously, so scheduleBackup, which reads the preference back,
				// sees the new time.
				prefs.edit().putLong(getString(R.string.key_pref_backup_schedule), scheduledCal.getTimeInMillis()).commit();
				scheduleBackup(BackupSettings.this);
				if (scheduledCal.getTimeInMillis() > 0 && ApplUtility.isWriteStoragePermissionRequired(context)) {
					ApplUtility.requestWritePermission(BackupSettings.this);
				}
			}
			bindView(prefs);
		}
	};

	/**
	 * Reports RESULT_OK to the caller on back, then lets the default back handling finish the
	 * activity.
	 */
	private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			setResult(RESULT_OK);
			// The callback must be disabled before the dispatch repeats; otherwise onBackPressed
			// would call this same callback again.
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_config);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.pref_backup);
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StorageHelper is rebuilt on every resume, before bindView needs it for the folder path.
		this.storageHelper = new StorageHelper(this);
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		setPrefs(prefs);
		bindView(prefs);
	}

	private void setPrefs(SharedPreferences prefs) {
		this.h24 = prefs.getBoolean(getString(R.string.key_pref_time_format),
			Boolean.parseBoolean(getString(R.string.def_use_24h_format)));
		// 24-hour mode uses kk, which shows hours 1 to 24; 12-hour mode uses hh with an am/pm
		// marker.
		mTimePattern = h24 ? "kk:mm" : "hh:mm aa";

		mDateShortPattern = prefs.getString(getString(R.string.key_pref_short_date_format), getString(R.string.def_short_date_format));
		mDateLongPattern = prefs.getString(getString(R.string.key_pref_long_date_format), getString(R.string.def_long_date_format));
	}

	private void bindView(SharedPreferences prefs) {
		// The stored destination name doubles as a string resource name, and getIdentifier looks
		// it up to get the label; when nothing is stored the default is SDCARD.
		String backupType = prefs.getString(getString(R.string.key_pref_backup_destination), BackupDestination.SDCARD.name());
		int resId = getResources().getIdentifier(backupType, "string", getPackageName());
		String backupDestination = getString(resId);
		((TextView) findViewById(R.id.backup_destination)).setText(backupDestination);
		((TextView) findViewById(R.id.sdcard_type)).setText(this.storageHelper.getBackupFolderPath("com.dg.gtd.android.lite_preferences"));

		// A time of 0 or less counts as no schedule, so the label and delete button are hidden.
		// INVISIBLE rather than GONE keeps their space in the layout.
		long scheduleTimeMillis = ApplUtility.getBackupTimeFromPreference(this).getTimeInMillis();
		if (scheduleTimeMillis > 0) {
			((TextView) findViewById(R.id.schedule)).setText(GuiHelper.formatDateOrNone(this, scheduleTimeMillis, this.mTimePattern));
			findViewById(R.id.schedule).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del_schedule).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.schedule).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_del_schedule).setVisibility(View.INVISIBLE);
		}

		bindPurgingOption();
		bindEncryptionOption();
		((TextView) findViewById(R.id.encryption_disclaimer)).setText(getDisclaimer());
	}

	/**
	 * The same raw HTML text is shown on the screen and in the reset-password warning dialog.
	 */
	private Spanned getDisclaimer() {
		return Html.fromHtml(Welcome.getRawData(this, "encryption_disclaimer"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_backup_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reset password goes through showDialog, so the warning dialog is built by
		// onCreateDialog.
		if (item.getItemId() == R.id.menu_reset_password) {
			showDialog(item.getItemId());
		}
		// Returning true for every item marks the selection as handled, even for ids this method
		// ignores.
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
    }

	/**
	 * Single click entry point for the screen's buttons, dispatched on view id. Each branch
	 * updates the preference it owns and rebinds only what changed.
	 */
	public void clickHandler(final View v) {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		switch (v.getId()) {
		case R.id.btn_backup_destination: {
			String destinationName = prefs.getString(getString(R.string.key_pref_backup_destination), BackupDestination.SDCARD.name());
			// The tapped position is mapped back through values()[item], so list positions are
			// treated as enum ordinals.
			ListAdapter mAdapter = new EnumAdapter<BackupDestination>(this, BackupDestination.valueOf(destinationName), BackupDestination.class, null);
			Context context = this;
			new AlertDialog.Builder(this).setTitle(R.string.pref_backup_destination)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
				).setAdapter(mAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							BackupDestination destination = BackupDestination.values()[(int) item];

							// An unavailable destination is not stored here. For SDCARD_DROPBOX
							// the sign-in still starts, and its result handler stores the
							// destination once the service is available.
							if (CloudingUtility.isBackupServiceAvailable(BackupSettings.this, destination)) {
								prefs.edit().putString(context.getString(R.string.key_pref_backup_destination), destination.name()).apply();
								bindView(prefs);
							}
							if (destination == BackupDestination.SDCARD_DROPBOX) {
								Intent startIntent = new Intent(BackupSettings.this, UserActivity.class);
								mStartDropboxSigninForResult.launch(startIntent);
							}
						}
					}
				).create().show();
			} break;
			case R.id.btn_sdcard_path: {
				// The picker opens at the folder currently stored.
				Uri uri = this.storageHelper.getBackupFolderUri("com.dg.gtd.android.lite_preferences");
				mStartForResult.launch(this.storageHelper.directoryPickerIntent(uri));
			} break;
			case R.id.btn_schedule: {
				// Marks the coming time pick as a schedule edit so that onTimeSet stores it.
				mDialogId = 505;
				int hour, minute;
				// A stored time of 0 puts the picker at the local hour and minute of the epoch.
				long scheduledTime = ApplUtility.getBackupTimeFromPreference(this).getTimeInMillis();

				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTimeInMillis(scheduledTime);
				// Use a TimePicker dialog
				hour = mCalendar.get(Calendar.HOUR_OF_DAY);
				minute = mCalendar.get(Calendar.MINUTE);
				new TimePickerDialog(this,
						mTimeSetListener,
						hour, minute,
						h24).show();
			} break;
			case R.id.btn_del_schedule: {
				// Storing 0 turns scheduling off: scheduleBackup reads the 0 back and cancels the
				// alarm, and bindView then hides the schedule row.
				prefs.edit().putLong(getString(R.string.key_pref_backup_schedule), 0).commit();
				scheduleBackup(BackupSettings.this);
				bindView(prefs);
			} break;
			case R.id.btn_backup_purging: {
				// Flips the stored flag, and commit makes the new value visible to
				// bindPurgingOption right away.
				boolean purging = prefs.getBoolean(getString(R.string.key_pref_backup_purging), Boolean.valueOf(getString(R.string.def_pref_backup_purging)));
				prefs.edit().putBoolean(getString(R.string.key_pref_backup_purging), !purging).commit();
				bindPurgingOption();
			} break;
			case R.id.btn_backup_purging_stack_size: {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View wheelLayout = inflater.inflate(R.layout.wheel_number_layout, null);
				WheelView number = (WheelView) wheelLayout.findViewById(R.id.number);
				// The wheel spans 10 to 400 files, so item index = stored count - 10; a stored 50
				// selects index 40.
				NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 10, 400);
				number.setViewAdapter(numericWheelAdapter);
				number.setLabel(getString(R.string.lbl_files));
				int num = prefs.getInt(getString(R.string.key_pref_backup_purging_stack_size), Integer.valueOf(getString(R.string.def_pref_backup_purging_stack_size)));
				number.setCurrentItem(num - 10);
				// keep the selection in sync when OK is pressed without scrolling
				mRows = num - 10;
				number.addChangingListener(wheelListener);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.pref_backup_purging_summary))
				.setPositiveButton(R.string.btn_ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the label at the chosen index instead of adding 10, so the stored
						// int is exactly the number the wheel showed; index 40 yields "50".
						String text = ((NumericWheelAdapter) number.getViewAdapter()).getItemText(mRows).toString();
						prefs.edit().putInt(getString(R.string.key_pref_backup_purging_stack_size), Integer.parseInt(text)).commit();
						dialog.dismiss();
						bindPurgingOption();
					}
				}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			    });
				builder.setView(wheelLayout);
				builder.create().show();
			} break;
			case R.id.btn_encryption: {
				// If encryption is on, turning it off only removes the flag and keeps the stored
				// key. If it is off but a key is stored, it is switched back on without asking
				// again. With no key, the warning dialog leads to setting a password.
				if (prefs.getBoolean(getString(R.string.key_pref_backup_encryption), false)) {
					prefs.edit().remove(getString(R.string.key_pref_backup_encryption)).commit();
					bindEncryptionOption();
				} else if (prefs.getString(getString(R.string.key_pref_backup_encryption_key), null) != null) {
					prefs.edit().putBoolean(getString(R.string.key_pref_backup_encryption), true).commit();
					bindEncryptionOption();
				} else {
					showDialog(R.id.menu_reset_password);
				}
			} break;
			default:
		}
	}

	/**
	 * Builds the password dialog. Its OK button is disabled right after show, then rechecked by
	 * enableEncryption on each edit of either field and each tap on the agreement box.
	 */
	private void setEncryptionPassword() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.backup_encryption_pwd, (ViewGroup) findViewById(R.id.layout_root));
		final EditText password = (EditText) layout.findViewById(R.id.password);
		final EditText confirmPassword = (EditText) layout.findViewById(R.id.confirm_password);
		final CheckBox showPassword = (CheckBox) layout.findViewById(R.id.show_password);
		final CheckBox agreement = (CheckBox) layout.findViewById(R.id.agreement);
		password.setFilters(new InputFilter[] {filter});
		confirmPassword.setFilters(new InputFilter[] {filter});

		AlertDialog.Builder builder = new AlertDialog.Builder(BackupSettings.this)
		.setTitle(R.string.encryption)
		.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The whitespace-free password is stored as the hex of its UTF-8 bytes, for
					// example "ab" as bytes 0x61 0x62, together with the flag that turns
					// encryption on.
					ApplUtility.getPreferences(BackupSettings.this).edit().putString(getString(R.string.key_pref_backup_encryption_key), HexBin.encode(password.getText().toString().getBytes("UTF-8"))).commit();
					ApplUtility.getPreferences(BackupSettings.this).edit().putBoolean(getString(R.string.key_pref_backup_encryption), true).commit();
				} catch (UnsupportedEncodingException ignored) {}
				bindEncryptionOption();
			}
		}).setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
	    });

		showPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields switch together between plain and masked input, so the confirm field
				// always matches the checkbox.
				if (showPassword.isChecked()) {
					password.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		builder.setView(layout);
		AlertDialog dialog = builder.create();
		dialog.show();

		// An AlertDialog only has its buttons once it has been shown, so the button can be fetched
		// and disabled only after dialog.show().
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);

		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				InputFilter filter = new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						return null;
					}
				};
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});

		confirmPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});

		agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enableEncryption(password, confirmPassword, agreement, positiveButton);
			}
		});

	}

	/**
	 * OK is enabled only when both fields are non-empty after trimming, match exactly, and the
	 * agreement box is checked; "abc" and "abd" keep it disabled.
	 */
	private void enableEncryption(EditText password, EditText confirmPassword, CheckBox agreement, Button positiveButton) {
		String passwordString = password.getText().toString().trim();
		String confirmPasswordString = confirmPassword.getText().toString().trim();
		if (passwordString.length() > 0 && confirmPasswordString.length() > 0
				&& passwordString.equals(confirmPasswordString) && agreement.isChecked()) {
			positiveButton.setEnabled(true);
		} else {
			positiveButton.setEnabled(false);
		}
	}

	/**
	 * Builds dialogs requested through showDialog. The activity caches each dialog by id, so each
	 * one is built once and then reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		mDialogId = id;
		SharedPreferences prefs = ApplUtility.getPreferences(this);

		switch (id) {
		// Builds the same time picker as the schedule button, using the stored time at creation.
		case 505: {
			int hour, minute;
			long scheduledTime = ApplUtility.getBackupTimeFromPreference(this).getTimeInMillis();

			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(scheduledTime);
			// Use a TimePicker dialog
			hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			minute = mCalendar.get(Calendar.MINUTE);
			TimePickerDialog dialog = new TimePickerDialog(this,
					mTimeSetListener,
					hour, minute,
					h24);
			return dialog;
		}
		case R.id.menu_reset_password: {
			return new AlertDialog.Builder(BackupSettings.this)
				.setIcon(R.drawable.ic_warning)
				.setTitle(R.string.menu_reset_encryption_password)
				.setMessage(getDisclaimer())
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setPositiveButton(R.string.btn_continue, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continue opens the password dialog and then closes this warning.
						setEncryptionPassword();
						dialog.cancel();
					}
				}).create();
		}
		}
		// Any other id gets no dialog.
		return null;
	}

	/**
	 * Public and static, so the alarm can be re-armed with only a Context. A stored time of 0
	 * cancels the alarm; any other value arms it for the next run.
	 */
	static public void scheduleBackup(Context context) {
		SharedPreferences prefs = ApplUtility.getPreferences(context);
		Calendar preferenceCalendar = ApplUtility.getBackupTimeFromPreference(context, prefs);
		long preferenceTimeMillis = preferenceCalendar.getTimeInMillis();
		if (preferenceTimeMillis == 0) {
			cancelAlarm(context);
		} else {
			// Only the hour and minute of the stored time are kept and moved onto today; if that
			// moment has already passed, the alarm goes to tomorrow. For example, at 14:00 a
			// stored 02:30 gives 02:30 tomorrow, while 18:00 gives 18:00 today.
			Calendar preferenceTimeCal = Calendar.getInstance();
			preferenceTimeCal.setTimeInMillis(preferenceTimeMillis);
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, preferenceTimeCal.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, preferenceTimeCal.get(Calendar.MINUTE));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Calendar now = Calendar.getInstance();
			if (now.getTimeInMillis() > calendar.getTimeInMillis()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1); // add 1 day
			}
			Intent intent = new Intent(context, MyBroadcastReceiver.class);
			intent.setAction("com.dg.intent.action.AUTOMATIC_BACKUP");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Request code 0 and the same action match the intent built in cancelAlarm, so both
			// address one alarm. FLAG_UPDATE_CURRENT reuses any existing pending intent.
			PendingIntent sender = PendingIntentHelper.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first drops any earlier alarm for this intent before the new time is set.
			mAlarmManager.cancel(sender);
			long backupTimeMillis = calendar.getTimeInMillis();
			// RTC_WAKEUP with setExactAndAllowWhileIdle fires at the exact wall-clock time, even
			// while the device is idle.
			mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, backupTimeMillis, sender);
			// The computed run time is written back, so the stored value moves forward to the
			// exact upcoming alarm that bindView then shows.
			prefs.edit().putLong(context.getString(R.string.key_pref_backup_schedule), backupTimeMillis).commit();
			Log.i(TAG, "DGT GTD: Next automatic backup set to " + GuiHelper.formatBackupDateTime(calendar.getTimeInMillis()));
		}
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, MyBroadcastReceiver.class);
		intent.setAction("com.dg.intent.action.AUTOMATIC_BACKUP");
		// FLAG_CANCEL_CURRENT replaces any existing matching pending intent. The alarm for this
		// intent is cancelled, and then the new pending intent is cancelled as well.
		PendingIntent sender = PendingIntentHelper.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(sender);
		sender.cancel();
		Log.i(TAG, "DGT GTD: Automatic backup disabled");
	}

	/**
	 * Shows the purge checkbox state and the stack size. The size text goes into two views, and
	 * only one of their buttons is visible, chosen by the purge flag.
	 */
	private void bindPurgingOption() {
		SharedPreferences prefs = ApplUtility.getPreferences(this);
		View v = findViewById(R.id.btn_backup_purging);
		boolean purging = prefs.getBoolean(getString(R.string.key_pref_backup_purging), Boolean.valueOf(getString(R.string.def_pref_backup_purging)));
		if (purging) {
			((ImageView) v.findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_on);
		} else {
			((ImageView) v.findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_off);
		}

		int num = prefs.getInt(getString(R.string.key_pref_backup_purging_stack_size), Integer.valueOf(getString(R.string.def_pref_backup_purging_stack_size)));

		// The stored count is placed into the format string, for example 50 files.
		String stackSizeString = String.format(getString(R.string.pref_backup_purging_stack_size), num);
		TextView stackSize = (TextView) findViewById(R.id.backup_purging_stack_size);
		TextView stackSizeDis = (TextView) findViewById(R.id.backup_purging_stack_size_dis);
		stackSize.setText(stackSizeString);
		stackSizeDis.setText(stackSizeString);

		View stackSizeBtn = findViewById(R.id.btn_backup_purging_stack_size);
		View stackSizeDisBtn = findViewById(R.id.btn_backup_purging_stack_size_dis);
		// GONE rather than INVISIBLE, so the hidden twin takes no space and the visible one sits
		// in the same place.
		if (purging) {
			stackSizeBtn.setVisibility(View.VISIBLE);
			stackSizeDisBtn.setVisibility(View.GONE);
		} else {
			stackSizeBtn.setVisibility(View.GONE);
			stackSizeDisBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the checkbox icon reflects the flag; a missing flag shows as off.
	 */
	private void bindEncryptionOption() {
		View v = findViewById(R.id.btn_encryption);
		if (ApplUtility.getPreferences(this).getBoolean(getString(R.string.key_pref_backup_encryption), false)) {
			((ImageView) v.findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_on);
		} else {
			((ImageView) v.findViewById(R.id.btn_toggle_icon)).setImageResource(R.drawable.btn_check_off);
		}
	}

}
