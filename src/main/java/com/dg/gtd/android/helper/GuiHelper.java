/*
 * Formatting, dialog and view helpers for the task screens, all exposed as static methods on a
 * class that cannot be instantiated. Date and time strings go through a non-lenient
 * SimpleDateFormat, and 0 stands for "no value" on both the format and parse paths. The
 * confirmation dialogs call TaskManager on OK and then report back by casting the Context to a
 * callback interface (RequeryIF, OnCompleteCascade, DialogCallbackIF, FilterIF), so callers must
 * implement the interface their dialog uses. The filter banner shows a summary built from three
 * preference keys and clears all three on a double tap or a gesture. Repeat-rule labels, theme
 * lookup, duration rendering and keyboard control make up the rest.
 */
package com.dg.gtd.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dg.android.common.IntentUtility;
import com.dg.common.helper.DateHelper;
import com.dg.common.helper.EveryWHelper;
import com.dg.common.helper.EveryXTHelper;
import com.dg.common.helper.LastDayOfEveryMonthHelper;
import com.dg.common.helper.OnTheXDHelper;
import com.dg.common.helper.OnTheXDMHelper;
import com.dg.gtd.android.activity.gesture.MyGestureDetector;
import com.dg.gtd.android.activity.helper.FilterIF;
import com.dg.gtd.android.activity.interf.OnCompleteCascade;
import com.dg.gtd.android.activity.interf.RequeryIF;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.db.dao.TaskNoteDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.android.notebook.RichTextEditorActivity;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.AdvancedRepeat;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Status;
import com.dg.gtd.common.model.enums.TaskType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public final class GuiHelper {

	/**
	 * Private so the class is used only through its static members.
	 */
	private GuiHelper() {
	}

	public final static String REQ_CODE = "REQ_CODE";
	/**
	 * A plain static field, so its value is shared by every caller and lasts only as long as the
	 * process; nothing in this class reads or writes it.
	 */
	public static boolean isHapticFeedbackOn;

	/**
	 * Returns a fresh instance on each call, so callers never share one across threads. Turning
	 * off calendar leniency makes out-of-range fields fail instead of rolling over: with
	 * "yyyy-MM-dd HH:mm", an hour of 25 or a day past the month's end throws ParseException rather
	 * than moving into the next day or month.
	 */
	public static SimpleDateFormat getSimpleDateFormatInstance(final String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.getCalendar().setLenient(false);
		return sdf;
	}

	/**
	 * A date of exactly 0 shows the localized "none" string; any other value, negative included,
	 * is formatted with android.text.format.DateFormat using the caller's pattern.
	 */
	public static String formatDateOrNone(final Context context, long date, String dateFormat) {
		final String none = context.getString(R.string.none);
		if (date == 0) {
			return none;
		}
		return DateFormat.format(dateFormat, date).toString(); // with date string
	}

	/**
	 * The reminder flag decides first: when false, "none" is returned whatever the date is. When
	 * true, the date still goes through formatDateOrNone, so a 0 date also gives "none".
	 */
	public static String formatTimeOrNone(final Context context, long date, boolean reminder,
			String timeFormat) {
		final String none = context.getString(R.string.none);
		if (!reminder) {
			return none;
		}
		return formatDateOrNone(context, date, timeFormat);// with time string
	}

	/**
	 * The time must be non-null because the comparison with 0 unboxes it. It is formatted as hour
	 * without a leading zero, then two-digit minutes, so 9:05 in the morning prints as "9:05".
	 */
	public static String formatTimeOrNone(final Context context, final Long time) {
		final String none = context.getString(R.string.none);
		if (time == 0) {
			return none;
		}
		return getSimpleDateFormatInstance("H:mm").format(time);
	}

	public static String formatTime(final Long time) {
		return getSimpleDateFormatInstance("H:mm").format(time);
	}

	/**
	 * Output is minute-precision local time; 0 becomes the empty string, which parseBackupDateTime
	 * turns back into 0.
	 */
	public static String formatBackupDateTime(final long dateTime) {
		if (dateTime == 0) {
			return "";
		}
		return getSimpleDateFormatInstance("yyyy-MM-dd HH:mm").format(dateTime);
	}

	/**
	 * The empty string and any text the strict format rejects both give 0, because the
	 * ParseException is swallowed and the initial value is returned. The string must be non-null.
	 */
	public static long parseBackupDateTime(final String date) {
		long dateMillis = 0;
		try {
			if (date.length() > 0) {
				dateMillis = getSimpleDateFormatInstance("yyyy-MM-dd HH:mm").parse(date).getTime();
			}
		} catch (ParseException pe) {
		}
		return dateMillis;
	}

	/**
	 * Same as formatBackupDateTime but keeps seconds and milliseconds, so a value read back by
	 * parseBackupDateTimeMillis matches to the millisecond.
	 */
	public static String formatBackupDateTimeMillis(final long dateTime) {
		if (dateTime == 0) {
			return "";
		}
		return getSimpleDateFormatInstance("yyyy-MM-dd HH:mm:ss.SSS").format(dateTime);
	}

	/**
	 * Mirrors parseBackupDateTime with the millisecond pattern: empty or unparseable input yields
	 * 0.
	 */
	public static long parseBackupDateTimeMillis(final String date) {
		long dateMillis = 0;
		try {
			if (date.length() > 0) {
				dateMillis = getSimpleDateFormatInstance("yyyy-MM-dd HH:mm:ss.SSS").parse(date)
						.getTime();
			}
		} catch (ParseException pe) {
		}
		return dateMillis;
	}

	/**
	 * @return String representation of the time hour:minute, ex: 23:40
	 */
	public static String getNowWithDelta(final int minDelta) {
		// DateHelper supplies a Calendar for now shifted by minDelta minutes; only its hour and
		// minute are kept, so a shift past midnight shows just the wrapped clock time.
		final Calendar calendar = DateHelper.getNowWithDelta(minDelta);
		return formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	/**
	 * @return String representation of the time hour:minute, ex: 23:40
	 */
	public static String formatTime(final int h, final int m) {
		// Today's Calendar is used only as a carrier for the hour and minute; seconds are not
		// shown by "H:mm". For example h=23, m=40 gives "23:40" and h=7, m=0 gives "7:00".
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, h);
		calendar.set(Calendar.MINUTE, m);
		return getSimpleDateFormatInstance("H:mm").format(calendar.getTime());
	}

	/**
	 * Any value at or below the ThirtyDays reminder value, including 0, is not treated as a real
	 * date and is replaced by today's local midnight; larger values pass through unchanged.
	 */
	public static long getDateOrToday(long date) {
		if (date <= Reminder.ThirtyDays.value()) {
			return getToday();
		}
		return date;
	}

	public static long getToday() {
		// Clearing every field below the day gives the millisecond value of local midnight at the
		// start of the current day.
		final Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTimeInMillis();
	}

	/**
	 * @return String representation of the time hour:minute, ex: 23:40
	 */
	public static String getNow() {
		// Same output as formatTime(h, m) for the current clock time.
		final Calendar calendar = Calendar.getInstance();
		return formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	public static void setFocusWithKb(final Context context, final View view) {
		// Focus is requested first so the soft keyboard, when shown, is attached to this view.
		view.requestFocus();
		// if there is no keyboard available we want to show the soft keyboard
		if (context.getResources().getConfiguration().hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			// Runs only when the configuration reports the hardware keyboard as hidden. The toggle
			// call and then the direct show request for the view are both made to get the keyboard
			// up.
			final InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 1);
			imm.showSoftInput(view, 0);
		}
	}

	public static void hideKb(final Context context, final View view) {
		// if there is no keyboard available we want to hide the soft keyboard
		if (context.getResources().getConfiguration().hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Forces the soft keyboard on without a target view; pair it with hideDialogSoftKb, which
	 * closes it by window token.
	 */
	public static void showDialogSoftKb(final Context context) {
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void showTheKeyboard(final Context context, final EditText edittext) {
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
		imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Hides unconditionally, unlike hideKb, which checks the hardware keyboard state first.
	 */
	public static void hideDialogSoftKb(final Context context, final View view) {
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String[] getReminderArray(final Activity activity) {
		// Reminders whose value is -1 are left out; each remaining constant's name is looked up as
		// a string resource, so the array follows the enum's declaration order. A constant with no
		// matching string resource makes getString throw.
		final List<String> arrayList = new ArrayList<String>();
		for (final Reminder reminder : Reminder.values()) {
			if (reminder.value() != -1) {
				int resId = activity.getResources().getIdentifier(reminder.name(), "string",
						activity.getPackageName());
				arrayList.add(activity.getString(resId));
			}
		}
		return arrayList.toArray(new String[0]);
	}

	/**
	 * The context must be an Activity; the toast is posted to its UI thread, so this may be called
	 * from a background thread.
	 */
	public static void showMessage(final Context context, final String str, final int duration) {
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(context, str, duration).show();
			}
		});
	}

	/**
	 * Information-only dialog with a single close button; it is returned unshown, so the caller
	 * must call show().
	 */
	public static AlertDialog createDialogDeleteNotAllowed(final Context ctx) {
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_not_allowed)
				.setMessage(R.string.msg_delete_not_allowed_text)
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * Same shape as createDialogDeleteNotAllowed, with the completion message.
	 */
	public static AlertDialog createDialogCompleteNotAllowed(final Context ctx) {
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_not_allowed)
				.setMessage(R.string.msg_complete_not_allowed_text)
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * Projects get the project message and every other type gets the checklist message; both are
	 * filled with the child count and the title. On OK the task and its children are deleted
	 * through TaskManager, and when finish is true the context, which must be an Activity, returns
	 * RESULT_OK and closes.
	 */
	public static AlertDialog createDialogDeleteOnCascade(final Context ctx, final TaskDAOImpl dao,
			final Task task, final boolean finish) {
		final int messageId = ((task.getType() == TaskType.PROJECT.value()) ? R.string.msg_delete_project_oncascade
				: R.string.msg_delete_checklist_oncascade);
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_delete)
				.setMessage(
						String.format(ctx.getString(messageId), Integer.toString(task.getChildren()),
								task.getTitle())).setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TaskManager.deleteOnCascade(ctx, dao, task);
						dialog.dismiss();
						// Finishing happens after the delete and the dismiss, so the result the
						// caller receives already reflects the removed rows.
						if (finish) {
							final Activity activity = (Activity) ctx;
							activity.setResult(Activity.RESULT_OK,
									IntentUtility.getTrustedIntent(activity.getIntent(), activity));
							activity.finish();
						}
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * Same OK path as createDialogDeleteOnCascade, including the cascading delete, but the message
	 * is only the task title in quotes.
	 */
	public static AlertDialog createDialogDelete(final Context ctx, final TaskDAOImpl dao,
			final Task task, final boolean finish) {
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_delete)
				.setMessage("\"" + task.getTitle() + "\"")
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TaskManager.deleteOnCascade(ctx, dao, task);
						dialog.dismiss();
						if (finish) {
							final Activity activity = (Activity) ctx;
							activity.setResult(Activity.RESULT_OK,
									IntentUtility.getTrustedIntent(activity.getIntent(), activity));
							activity.finish();
						}
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * For list screens: after the cascading delete, the activity, which must implement RequeryIF,
	 * reloads its data instead of finishing.
	 */
	public static AlertDialog createDialogDelete(final Activity activity, final TaskDAOImpl dao,
			final Task task) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.msg_delete)
				.setMessage("\"" + task.getTitle() + "\"")
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TaskManager.deleteOnCascade(activity, dao, task);
						dialog.dismiss();
						((RequeryIF) activity).requery();
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();

	}

	public static AlertDialog createDialogCompleteOnCascade(final Context ctx, final Cursor cursor,
			final TaskDAOImpl dao, final Task task) {
		// Projects with a recurring event get the extra repeat sentence after the project text;
		// other projects get the project text alone; every other type gets the checklist text.
		final String message;
		if (task.getType() == TaskType.PROJECT.value()) {
			message = (TaskManager.isRecurrentEvent(task)) ? (String.format(
					ctx.getString(R.string.msg_complete_project_oncascade_2), task.getTitle())
					+ ctx.getString(R.string.msg_complete_project_oncascade_with_repeat_2))
					: String.format(ctx.getString(R.string.msg_complete_project_oncascade_2),
							task.getTitle());
		} else {
			message = String.format(ctx.getString(R.string.msg_complete_checklist_oncascade_2),
					task.getTitle());
		}
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_complete)
				.setMessage(message)
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					// A new note DAO is made per click and handed to TaskManager with the task DAO
					// for the cascading completion.
					public void onClick(DialogInterface dialog, int which) {
						final TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(ctx);
						TaskManager.completeOnCascade(ctx, dao, noteDao, task);
						// With a cursor, the list is refreshed by requery. Without one, the
						// context must implement OnCompleteCascade and is told the task id and its
						// completed value plus one.
						if (cursor != null) {
							cursor.requery();
						} else {
							((OnCompleteCascade) ctx).toggled(task.getId(), task.getCompleted() + 1);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * The confirmation text is the formatted title; the context must implement OnCompleteCascade,
	 * because the OK handler always calls it.
	 */
	public static AlertDialog createDialogComplete(final Context ctx, final TaskDAOImpl dao,
			final Task task) {

		final String msg = String.format(ctx.getString(R.string.msg_complete_task), task.getTitle());
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.msg_complete)
				.setMessage(msg)
				.setIcon(R.drawable.ic_warning)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The timestamp is taken before completeOnCascade runs, so the value sent
						// to toggled is the moment OK was pressed.
						final long completed = Calendar.getInstance().getTimeInMillis();
						final TaskNoteDAOImpl noteDao = new TaskNoteDAOImpl(ctx);
						TaskManager.completeOnCascade(ctx, dao, noteDao, task);
						((OnCompleteCascade) ctx).toggled(task.getId(), completed);
						dialog.dismiss();
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
	}

	/**
	 * Touch handling is attached before the text is filled, so the banner responds as soon as it
	 * becomes visible; with no active filter the view is set to GONE and takes no space.
	 */
	public static void setFilterInfo(final Activity activity) {
		gestureSetup(activity);
		final TextView filterInfoView = (TextView) activity.findViewById(R.id.filter);
		final StringBuilder filterInfo = getFilterInfo(activity);
		if (filterInfo != null) {
			filterInfoView.setText(Html.fromHtml(filterInfo.toString()));
			filterInfoView.setVisibility(View.VISIBLE);
		} else {
			filterInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses |= rather than ||, so all three sections are evaluated and appended even after an
	 * earlier one is found. Example: a status value "1|0" and no context or tag filters gives
	 * "<b>Status: </b>" followed by the first status name, ", " and "<i>" no-status text "</i>",
	 * and the method returns the builder; with no filter set it returns null.
	 */
	public static StringBuilder getFilterInfo(final Context context) {
		final StringBuilder filterInfo = new StringBuilder();
		final SharedPreferences prefs = context.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
		boolean state = false;
		state |= getStatusFilterInfo(context, prefs, context.getString(R.string.key_pref_filter_on_status),
				filterInfo, true);
		state |= getContextFilterInfo(context, prefs, context.getString(R.string.key_pref_filter_on_contexts),
				filterInfo, true);
		state |= getTagFilterInfo(context, prefs, context.getString(R.string.key_pref_filter_on_tags),
				filterInfo, true);
		return (state) ? filterInfo : null;
	}

	public static boolean getStatusFilterInfo(final Context context, final SharedPreferences prefs,
			final String key, final StringBuilder filterInfo, boolean showLabel) {
		// A missing key reads as the empty string, which counts as "no status filter" and leaves
		// the builder untouched.
		final String value = prefs.getString(key, "");
		if (value.length() > 0) {
			// A separator goes in only if an earlier section already wrote text, so sections join
			// as "A, B" with no leading comma.
			if (filterInfo.length() > 0) {
				filterInfo.append(", ");
			}
			if (showLabel) {
				filterInfo.append("<b>").append(context.getString(R.string.status)).append(": ")
						.append("</b>");
			}
			// Ids are split on both '|' and '¬' characters, and empty tokens are skipped by the
			// tokenizer.
			final StringTokenizer stringTokenizer = new StringTokenizer(value, "|\u00ac");
			while (stringTokenizer.hasMoreElements()) {
				final String id = (String) stringTokenizer.nextElement();
				// The id "0" stands for the "no status" choice and is shown in italics; every
				// other token must parse as an int known to Status.getStatus, and its enum name
				// selects the string resource.
				if (id.equals("0")) {
					filterInfo.append("<i>").append(context.getString(R.string.btn_no_status))
							.append("</i>");
				} else {
					filterInfo
							.append(context.getString(context.getResources().getIdentifier(
									Status.getStatus(Integer.parseInt(id)).name(), "string",
									context.getPackageName())));
				}
				// The comma is written only when another id follows, so the list never ends with a
				// separator.
				if (stringTokenizer.hasMoreElements()) {
					filterInfo.append(", ");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same layout as getStatusFilterInfo, but ids are longs resolved to context titles through a
	 * DAO opened for this call.
	 */
	public static boolean getContextFilterInfo(final Context context, final SharedPreferences prefs,
			final String key, final StringBuilder filterInfo, boolean showLabel) {
		final String value = prefs.getString(key, "");
		if (value.length() > 0) {
			if (filterInfo.length() > 0) {
				filterInfo.append(", ");
			}
			if (showLabel) {
				filterInfo.append("<b>").append(context.getString(R.string.context)).append(": ")
						.append("</b>");
			}
			final ContextDAOImpl gtdContextDAO = new ContextDAOImpl(context);
			final StringTokenizer stringTokenizer = new StringTokenizer(value, "|\u00ac");
			while (stringTokenizer.hasMoreElements()) {
				final String id = (String) stringTokenizer.nextElement();
				if (id.equals("0")) {
					filterInfo.append("<i>").append(context.getString(R.string.btn_no_context))
							.append("</i>");
				} else {
					// A context that no longer exists prints a placeholder rather than failing, so
					// a stale id left in the preferences still renders.
					final GtdContext gtdContext = gtdContextDAO.findById(Long.parseLong(id));
					if (gtdContext == null) {
						filterInfo.append("<n/a>?");
					} else {
						filterInfo.append(gtdContext.getTitle());
					}
				}
				if (stringTokenizer.hasMoreElements()) {
					filterInfo.append(", ");
				}
			}
			// The DAO is released once the loop ends.
			gtdContextDAO.destroy();
			return true;
		}
		return false;
	}

	/**
	 * Same as getContextFilterInfo, resolving ids through the tag DAO; "0" is the "no tag" choice
	 * and unknown ids print the placeholder.
	 */
	public static boolean getTagFilterInfo(final Context context, final SharedPreferences prefs,
			final String key, final StringBuilder filterInfo, boolean showLabel) {
		final String value = prefs.getString(key, "");
		if (value.length() > 0) {
			if (filterInfo.length() > 0) {
				filterInfo.append(", ");
			}
			if (showLabel) {
				filterInfo.append("<b>").append(context.getString(R.string.tag)).append(": ")
						.append("</b>");
			}
			final TagDAOImpl tagDAO = new TagDAOImpl(context);
			final StringTokenizer stringTokenizer = new StringTokenizer(value, "|\u00ac");
			while (stringTokenizer.hasMoreElements()) {
				final String id = (String) stringTokenizer.nextElement();
				if (id.equals("0")) {
					filterInfo.append("<i>").append(context.getString(R.string.btn_no_tag))
							.append("</i>");
				} else {
					final Tag tag = tagDAO.findById(Long.parseLong(id));
					if (tag == null) {
						filterInfo.append("<n/a>?");
					} else {
						filterInfo.append(tag.getTitle());
					}
				}
				if (stringTokenizer.hasMoreElements()) {
					filterInfo.append(", ");
				}
			}
			tagDAO.destroy();
			return true;
		}
		return false;
	}

	public static void gestureSetup(final Activity activity) {
		// The detector is built with the screen densityDpi; its double-tap listener clears the
		// filter on its own, in addition to the touch listener below.
		final GestureDetector gestureDetector = new GestureDetector(activity, new MyGestureDetector(
				activity.getResources().getDisplayMetrics().densityDpi));
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			public boolean onDoubleTap(MotionEvent e) {
				removeFilter(activity);
				return true;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
		});

		// x keeps the ACTION_DOWN position between events, so one listener instance serves one
		// filter view.
		final View.OnTouchListener gestureListener = new View.OnTouchListener() {
			float x = 0;

			public boolean onTouch(final View view, final MotionEvent event) {
				// The handlers run only when the detector consumes the event. UP restores the
				// themed background and clears the filter, DOWN records x and turns the banner
				// red, and MOVE sets green to the distance dragged: 100 px to the right gives
				// rgb(255, 100, 0).
				if (gestureDetector.onTouchEvent(event)) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(getThemeResourceId(view.getContext(),
								R.attr.filterBg));
						removeFilter(activity);
						break;
					case MotionEvent.ACTION_DOWN:
						x = event.getX();
						view.setBackgroundColor(Color.RED);
						break;
					case MotionEvent.ACTION_MOVE:
						view.setBackgroundColor(Color.rgb(255, (int) (event.getX() - x), 0));
						break;
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundResource(getThemeResourceId(view.getContext(), R.attr.filterBg));
				}
				return false;
			}
		};
		activity.findViewById(R.id.filter).setOnTouchListener(gestureListener);
	}

	private static void removeFilter(final Activity activity) {
		// Each filter key is removed with its own commit, writing synchronously. The banner is
		// then hidden, and the activity, which must implement FilterIF, is told to reload.
		final SharedPreferences prefs = activity.getSharedPreferences("com.dg.gtd.android.lite_preferences", 0);
		prefs.edit().remove(activity.getString(R.string.key_pref_filter_on_status)).commit();
		prefs.edit().remove(activity.getString(R.string.key_pref_filter_on_contexts)).commit();
		prefs.edit().remove(activity.getString(R.string.key_pref_filter_on_tags)).commit();
		((TextView) activity.findViewById(R.id.filter)).setVisibility(View.GONE);
		((FilterIF) activity).onFilterRemoved();
	}

	public static String getLabel(final Context context, final EveryXTHelper helper) {
		// Falls back to the "X"/"T" placeholder text when the unit code is unknown or the helper
		// is not set. Otherwise a plural resource named after the unit is chosen by the count:
		// with x=3 and a day unit, the plural's "other" form fills the second slot and "3" the
		// first.
		final AdvancedRepeat.UnitOfTime ut = AdvancedRepeat.UnitOfTime.getUnitOfTime(helper.getValue());
		if (ut == null || !helper.isSet()) {
			return String.format(context.getString(R.string.EveryXT), "X", "T");
		}
		final int resId = context.getResources().getIdentifier(ut.getUnitOfTime(), "plurals",
				context.getPackageName());
		final String unitofTime = context.getResources().getQuantityString(resId, helper.getX());
		return String.format(context.getString(R.string.EveryXT), String.valueOf(helper.getX()),
				unitofTime);
	}

	public static String getLabel(final Context context, final OnTheXDHelper helper) {
		// Overloads are chosen from the declared type at compile time, so an OnTheXDMHelper passed
		// as OnTheXDHelper is sent to its own overload here to get the month-aware label.
		if (helper instanceof OnTheXDMHelper) {
			return getLabel(context, (OnTheXDMHelper) helper);
		}
		// Weekday names are always built Sunday-first here and indexed by the Days enum ordinal,
		// so the enum's order must match that array.
		final String[] weekDays = DateHelper.getWeekDays(true, context.getResources()
				.getConfiguration().locale, true);
		final AdvancedRepeat.Ordinal ordinal = AdvancedRepeat.Ordinal.getOrdinal(helper.getOrdinal());
		final AdvancedRepeat.Days days = AdvancedRepeat.Days.getDays(helper.getDay());
		// A null ordinal or an unset helper gives the "X"/"D" placeholder; otherwise the ordinal's
		// enum name selects its string resource.
		if (ordinal == null || !helper.isSet()) {
			return String.format(context.getString(R.string.OnTheXD), "X", "D");
		}
		final int resId = context.getResources().getIdentifier(ordinal.name(), "string",
				context.getPackageName());
		return String.format(context.getString(R.string.OnTheXD), context.getString(resId),
				weekDays[days.ordinal()]);
	}

	/**
	 * Like the OnTheXDHelper label, with a third slot for the helper's months value.
	 */
	public static String getLabel(final Context context, final OnTheXDMHelper helper) {
		final String[] weekDays = DateHelper.getWeekDays(true, context.getResources()
				.getConfiguration().locale, true);
		final AdvancedRepeat.Ordinal ordinal = AdvancedRepeat.Ordinal.getOrdinal(helper.getOrdinal());
		final AdvancedRepeat.Days days = AdvancedRepeat.Days.getDays(helper.getDay());
		if (ordinal == null || !helper.isSet()) {
			return String.format(context.getString(R.string.OnTheXDM), "X", "D", "M");
		}
		final int resId = context.getResources().getIdentifier(ordinal.name(), "string",
				context.getPackageName());
		return String.format(context.getString(R.string.OnTheXDM), context.getString(resId),
				weekDays[days.ordinal()], helper.getMonths());
	}

	public static String getLabel(final Context context, final EveryWHelper helper) {
		if (helper.isSet()) {
			// sundayFirst is true when the first-day-of-week preference is "2", which is also the
			// default when the key is missing.
			final boolean sundayFirst = 2 == Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							context.getString(R.string.key_pref_first_day_of_week), "2"));
			final String[] weekDays = DateHelper.getWeekDays(sundayFirst, context.getResources()
					.getConfiguration().locale, true);
			final StringBuilder days = new StringBuilder();
			// Each stored day is mapped to its position in the same ordering used to build
			// weekDays, and the names are joined with ", " in the helper's order.
			for (final String day : helper.getDays()) {
				final String daySup = weekDays[DateHelper.getOrdinalDayOfWeek(sundayFirst, day)];
				if (days.length() == 0) {
					days.append(daySup);
				} else {
					days.append(", ").append(daySup);
				}
			}
			return String.format(context.getString(R.string.EveryW), days.toString());
		}
		// An unset helper shows the "W" placeholder.
		return String.format(context.getString(R.string.EveryW), "W");
	}

	/**
	 * The helper carries no parameters that affect the text, so the fixed string is returned.
	 */
	public static String getLabel(final Context context, final LastDayOfEveryMonthHelper helper) {
		return context.getString(R.string.LastDayOfEveryMonth);
	}

	/**
	 * Delegates to getThemeMd, so both return the same style.
	 */
	public static int getTheme(Context context) {
		return getThemeMd(context);
	}

	public static int getThemeMd(Context context) {
		// The stored theme value is found in pref_theme_values: index 0 gives the light style, and
		// every other index, including -1 for a value not in the array, gives the dark style.
		final String current = ApplUtility.getPreferences(context).getString(
				context.getString(R.string.key_pref_theme), context.getString(R.string.def_pref_theme));
		final String[] entriesValues = context.getResources().getStringArray(R.array.pref_theme_values);
		final int indexTheme = Arrays.asList(entriesValues).indexOf(current);
		switch (indexTheme) {
			case 0:
				return R.style.DGThemeLight_NoActionBar;
		}
		return R.style.DGThemeDark_NoActionBar;
	}

	public static int getDialogTheme(Context context) {
		// Dark is decided by comparing the chosen style, so a theme value missing from the array
		// also gets the dark dialog style.
		if(isDarkTheme(context)){
			return R.style.AlertDialogCustomDark;
		}
		return R.style.AlertDialogCustomLight;
	}

	public static boolean isDarkTheme(Context context){
		return getThemeMd(context) == R.style.DGThemeDark_NoActionBar;
	}

	/**
	 * Shows the hint dialog once per preference key. The flag defaults to true, and it is set to
	 * false as soon as the dialog is shown, not when it is closed, so the hint is never shown
	 * again even if it is dismissed at once.
	 */
	public static void slideToViewMore(final Context context, final String prefKey) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(prefKey, true)) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			new AlertDialog.Builder(context)
					.setCancelable(false)
					.setView(inflater.inflate(R.layout.slide_to_view_more, null))
					.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.create()
					.show();
			prefs.edit().putBoolean(prefKey, false).commit();
		}
	}

	public static Bitmap getBitmap(final View view, final int iconSize) {
		try {
			// The view is laid out as an iconSize square before its drawing cache is built, so the
			// bitmap has exactly that size.
			view.layout(0, 0, iconSize, iconSize);
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			// The bitmap is made from the cache while caching is still on, and caching is turned
			// off only after that.
			final Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
			return bmp;
		} catch (final RuntimeException e) {
			Log.e("GuiHelper", "error getting bitmap, iconSize=" + iconSize, e);
			throw new RuntimeException("iconSize=" + iconSize, e);
		}
	}

	/**
	 * Shown immediately with a fixed English message, unlike the create* methods, which return the
	 * dialog.
	 */
	public static void comingSoon(final Context context, final String title) {
		new AlertDialog.Builder(context).setIcon(com.dg.cloud.dropbox.R.drawable.ic_dialog_info)
				.setTitle(title).setMessage("Coming soon")
				.setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	public static void comingInBeta(final Context context, final String title) {
		new AlertDialog.Builder(context).setIcon(com.dg.cloud.dropbox.R.drawable.ic_dialog_info)
				.setTitle(title).setMessage("Will be available in the Beta version.")
				.setPositiveButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Abbreviated labels; sec chooses whether duration is read as seconds (four units) or as
	 * minutes (three units).
	 */
	public static String renderDurationAbbrev(final Context context, final int duration,
			final String divider, final boolean sec) {
		if (sec) {
			return renderDuration(context, duration, divider, R.string.lbl_days_abbrev,
					R.string.lbl_hours_abbrev, R.string.lbl_minutes_abbrev, R.string.lbl_seconds_abbrev);
		} else {
			return renderDuration(context, duration, divider, R.string.lbl_days_abbrev,
					R.string.lbl_hours_abbrev, R.string.lbl_minutes_abbrev);
		}
	}

	/**
	 * Same as renderDurationAbbrev but with the short labels.
	 */
	public static String renderDuration(final Context context, final int duration,
			final String divider, final boolean sec) {
		if (sec) {
			return renderDuration(context, duration, divider, R.string.lbl_days_short,
					R.string.lbl_hours_short, R.string.lbl_minutes_short, R.string.lbl_seconds_short);
		} else {
			return renderDuration(context, duration, divider, R.string.lbl_days_short,
					R.string.lbl_hours_short, R.string.lbl_minutes_short);
		}
	}

	/**
	 * Duration is in minutes and split by integer division. Example: 1500 gives days=1 (1440),
	 * hours=1 (60), mins=0, so only "1", divider, day label, " 1", divider and hour label appear
	 * after the trim. Zero returns "", and zero parts are left out.
	 */
	private static String renderDuration(final Context context, final int duration,
			final String divider, final int labe_days, final int labe_hours, final int labe_mins) {
		if (duration == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		final int days = (duration / (24 * 60));
		final int hours = (duration - days * 24 * 60) / (60);
		final int mins = duration - days * 24 * 60 - hours * 60;
		if (days > 0) {
			sb.append(days).append(divider).append(context.getString(labe_days)).append(" ");
		}
		if (hours > 0) {
			sb.append(hours).append(divider).append(context.getString(labe_hours)).append(" ");
		}
		if (mins > 0) {
			sb.append(mins).append(divider).append(context.getString(labe_mins));
		}
		return sb.toString().trim();
	}

	/**
	 * Duration is in seconds. Example: 3725 gives days=0, hours=1 (3600), mins=2 (120), sec=5, so
	 * the text holds hours, minutes and seconds with the trailing space trimmed.
	 */
	private static String renderDuration(final Context context, final int duration,
			final String divider, final int labe_days, final int labe_hours, final int labe_mins,
			final int labe_sec) {
		if (duration == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		final int days = (duration / 60 / 60 / 24);
		final int hours = (duration - days * 60 * 60 * 24) / 60 / 60;
		final int mins = (duration - days * 60 * 60 * 24 - hours * 60 * 60) / 60;
		final int sec = duration - days * 60 * 60 * 24 - hours * 60 * 60 - mins * 60;
		if (days > 0) {
			sb.append(days).append(divider).append(context.getString(labe_days)).append(" ");
		}
		if (hours > 0) {
			sb.append(hours).append(divider).append(context.getString(labe_hours)).append(" ");
		}
		if (mins > 0) {
			sb.append(mins).append(divider).append(context.getString(labe_mins)).append(" ");
		}
		if (sec > 0) {
			sb.append(sec).append(divider).append(context.getString(labe_sec));
		}
		return sb.toString().trim();
	}

	public static String getPartialNote(final String noteText) {
		// Text longer than 50 characters keeps its first 50 plus "[...]", so 51 characters become
		// 55; exactly 50 is returned as is. The note must be non-null.
		return (noteText.length() > 50) ? noteText.substring(0, 50) + "[...]" : noteText;
	}

	/**
	 * When the HTML preference is on (its default comes from a string resource), the text first
	 * goes through formatBreak with the toRTE flag and is then parsed as HTML; when it is off, the
	 * raw text is returned as a plain CharSequence.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(final Context context, final String text, final boolean toRTE) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.key_pref_html_support),
				Boolean.parseBoolean(context.getString(R.string.def_pref_html_support)))) {
			return Html.fromHtml(RichTextEditorActivity.formatBreak(context, text, toRTE));
		}
		return text;
	}

	public static void createDialogDuration(final Context context, final int reqCode,
			final DurationBean durationBean) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.length))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The bean's parts are combined back into minutes on OK, so the caller,
						// which must implement DialogCallbackIF, gets duration with days, hours
						// and minutes agreeing with each other.
						durationBean.duration = durationBean.days * 24 * 60 + durationBean.hours * 60
								+ durationBean.minutes;
						final DialogCallbackIF caller = (DialogCallbackIF) context;
						caller.onClickDialogPositiveButton(reqCode, durationBean);
						dialog.dismiss();
					}
				})
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

		// Minutes are split before the wheels are built so each wheel can start on the current
		// value. Example: 1530 gives days=1, hours=1, minutes=30.
		durationBean.days = durationBean.duration / 60 / 24;
		durationBean.hours = (durationBean.duration - durationBean.days * 60 * 24) / 60;
		durationBean.minutes = durationBean.duration - durationBean.days * 60 * 24 - durationBean.hours
				* 60;

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.wheel_d_h_m_layout, null);

		final WheelView days = (WheelView) view.findViewById(R.id.days);
		// The day wheel covers 0 to 100, so a starting duration over 100 days has no matching
		// item.
		days.setViewAdapter(new NumericWheelAdapter(context, 0, 100, "%3d"));
		days.setCyclic(true);
		days.setLabel(context.getString(R.string.lbl_days_abbrev));
		days.setCurrentItem(durationBean.days);
		// Each wheel writes straight into the bean as it turns; Cancel leaves those part values
		// changed but does not touch duration.
		days.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				durationBean.days = newValue;
			}
		});

		final WheelView hours = (WheelView) view.findViewById(R.id.hours);
		hours.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%2d"));
		hours.setCyclic(true);
		hours.setLabel(context.getString(R.string.lbl_hours_abbrev));
		hours.setCurrentItem(durationBean.hours);
		hours.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				durationBean.hours = newValue;
			}
		});

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%2d"));
		mins.setCyclic(true);
		mins.setLabel(context.getString(R.string.lbl_minutes_abbrev));
		mins.setCurrentItem(durationBean.minutes);
		mins.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				durationBean.minutes = newValue;
			}
		});

		builder.setView(view);
		builder.create().show();
	}

	public static void createDialogHideUntil(final Activity context, final HideUntilBean hideUntilBean,
			final boolean showGivenDateOption, final AdapterView.OnItemClickListener onItemClickListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.hideUntil)
				.setCancelable(true)
				.setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with the activity's layout_root view as its parent and then set
		// as the dialog content.
		final View view = inflater.inflate(R.layout.hide_until_dialog,
				(ViewGroup) context.findViewById(R.id.layout_root));
		builder.setView(view);
		final AlertDialog dialog = builder.create();

		// The starting selection comes from the bean's hideCode, and the options come from
		// getHideUntilFilter for the current due/start mode.
		final EnumAdapter adapter = new EnumAdapter(context,
				HideUntil.getHideUntil(hideUntilBean.hideCode), HideUntil.class,
				getHideUntilFilter(hideUntilBean.hideUntilDue, showGivenDateOption));
		final ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);

		final RadioGroup rdbGp = (RadioGroup) view.findViewById(R.id.rdbGp);
		rdbGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Changing the radio updates the bean and replaces the adapter, so the list always
				// matches the chosen mode.
				hideUntilBean.hideUntilDue = checkedId == R.id.hideUntilDue;
				final EnumAdapter adapter = new EnumAdapter(context,
						HideUntil.getHideUntil(hideUntilBean.hideCode), HideUntil.class,
						getHideUntilFilter(hideUntilBean.hideUntilDue, showGivenDateOption));
				list.setAdapter(adapter);
			}
		});

		// The checked-change listener is already attached, so this initial check also runs it and
		// builds the adapter again for the same mode.
		if (hideUntilBean.hideUntilDue) {
			((RadioButton) rdbGp.findViewById(R.id.hideUntilDue)).setChecked(true);
		} else {
			((RadioButton) rdbGp.findViewById(R.id.hideUntilStart)).setChecked(true);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The caller's listener runs before the dialog closes, so it can still read the
				// tapped item.
				onItemClickListener.onItemClick(parent, view, position, id);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * GivenDate is added only when showGivenDateOption is false. Then nine entries are added: the
	 * start-date family when hideUntilDue is true, otherwise the due-date family. The array
	 * therefore has 9 or 10 items, and it goes to EnumAdapter as its last argument.
	 */
	public static HideUntil[] getHideUntilFilter(final boolean hideUntilDue,
			final boolean showGivenDateOption) {
		final List<HideUntil> hideUnitList = new ArrayList<HideUntil>();
		if (showGivenDateOption == false) {
			hideUnitList.add(HideUntil.GivenDate);
		}
		if (hideUntilDue) {
			hideUnitList.add(HideUntil.StartDate);
			hideUnitList.add(HideUntil.DayBeforeStartDate);
			hideUnitList.add(HideUntil.WeekBeforeStartDate);
			hideUnitList.add(HideUntil.OneMonthBeforeStart);
			hideUnitList.add(HideUntil.TwoMonthsBeforeStart);
			hideUnitList.add(HideUntil.ThreeMonthsBeforeStart);
			hideUnitList.add(HideUntil.FourMonthsBeforeStart);
			hideUnitList.add(HideUntil.FiveMonthsBeforeStart);
			hideUnitList.add(HideUntil.SixMonthsBeforeStart);
		} else {
			hideUnitList.add(HideUntil.TaskIsDue);
			hideUnitList.add(HideUntil.DayBeforeDue);
			hideUnitList.add(HideUntil.WeekBeforeDue);
			hideUnitList.add(HideUntil.OneMonthBeforeDue);
			hideUnitList.add(HideUntil.TwoMonthsBeforeDue);
			hideUnitList.add(HideUntil.ThreeMonthsBeforeDue);
			hideUnitList.add(HideUntil.FourMonthsBeforeDue);
			hideUnitList.add(HideUntil.FiveMonthsBeforeDue);
			hideUnitList.add(HideUntil.SixMonthsBeforeDue);
		}
		return hideUnitList.toArray(new HideUntil[0]);
	}

	public static void setCapitalWords(final Context context, final EditText editText, final String key) {
		final SharedPreferences prefs = ApplUtility.getPreferences(context);
		// The key picks the matching preference, and each of these preferences defaults to false;
		// an unrecognized key also leaves capitalWords false.
		boolean capitalWords = false;
		if ("task".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_task), false);
		} else if ("folder".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_folder),
					false);
		} else if ("context".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_context),
					false);
		} else if ("tag".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_tag), false);
		} else if ("goal".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_goal),
					false);
		} else if ("notebook".equals(key)) {
			capitalWords = prefs.getBoolean(context.getString(R.string.key_pref_capital_words_notebook),
					false);
		}
		// Both branches make the field multi-line text: with the option on every word starts
		// capitalized, otherwise only sentences do.
		if (capitalWords) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}
	}

	public static int getThemeResourceId(final Context context, final int id) {
		TypedValue typedValue = new TypedValue();
		// References are resolved, so an attribute that points at a drawable gives that drawable's
		// id; an attribute the theme does not define leaves resourceId at 0.
		context.getTheme().resolveAttribute(id, typedValue, true);
		return typedValue.resourceId;
	}

	public static int dipToPx(final Context context, final int dip) {
		// The float result is truncated, not rounded: 10 dip at density 1.5 gives 15, and at 1.33
		// gives 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources()
				.getDisplayMetrics());
	}

	public static String convertToRGB(final int color) {
		// Alpha is dropped and each channel is padded to two lowercase hex digits. Example: red
		// 10, green 128, blue 255 gives "#0a80ff".
		String colorRGB = "#";
		final String red = Integer.toHexString(Color.red(color));
		final String green = Integer.toHexString(Color.green(color));
		final String blue = Integer.toHexString(Color.blue(color));
		colorRGB += (red.length() == 1 ? "0" + red : red);
		colorRGB += (green.length() == 1 ? "0" + green : green);
		colorRGB += (blue.length() == 1 ? "0" + blue : blue);
		return colorRGB;
	}
}
