/*
 * Builds and maintains a settings screen for one home-screen widget instance, identified by the
 * widget id taken from the launching activity's intent. Every per-widget setting is stored under a
 * shared base key with that id appended, so several widgets keep separate values in one
 * preferences file. onCreateSettingsFragment reads the id, adds the generated preferences to the
 * screen loaded from XML, and wires the font-size dialog. Dialogs and list activities launched
 * from the preferences write new values back. onResume and onSharedPreferenceChanged rebuild the
 * summaries from the stored values, looking up titles for folder, goal and context ids through the
 * DAOs.
 */
package com.dg.gtd.android.prefs.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.dg.android.common.Logger;
import com.dg.android.common.ResourceHelper;
import com.dg.gtd.android.activity.GtdContextList;
import com.dg.gtd.android.activity.StatusList;
import com.dg.gtd.android.activity.TagList;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.db.dao.ContextDAOImpl;
import com.dg.gtd.android.db.dao.FolderDAOImpl;
import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.helper.TagHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.prefs.AbstractSettingsFragment;
import com.dg.gtd.android.utility.ApplUtility;
import com.dg.gtd.android.utility.PreferenceHelper;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.enums.SortMode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Settings fragment for a single widget; the preference screen and mPreferences come from
 * AbstractSettingsFragment.
 */
public class AppWidgetSettingsFragment extends AbstractSettingsFragment {
    private static final String TAG = AppWidgetSettingsFragment.class.getSimpleName();

    /**
     * Suffix for every per-widget preference key; a stored value is found only when the same id is
     * appended on read and write, e.g. base key k with id 7 becomes k7.
     */
    private int mAppWidgetId;

    @Override
    protected String getPreferenceFilename() {
        // Name of the preferences file that backs this screen.
        return "com.dg.gtd.android.lite_preferences";
    }

    @Override
    protected int getPreferenceXml() {
        // XML for the static part of the screen; it holds the font-size preference, which is
        // looked up by its base key without the widget id.
        return R.xml.prefs_widget_app_main;
    }

    @Override
    protected void onCreateSettingsFragment(Bundle savedInstanceState, String s) {
        // Must run before the create calls below, because each of them builds its keys from
        // mAppWidgetId; INVALID_APPWIDGET_ID is used when the extra is absent.
        mAppWidgetId = getActivity().getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // The generated preferences are appended to the XML screen in this order, which is the
        // order they appear in.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        createAlignText(preferenceScreen);
        createForceShowTime(preferenceScreen);
        createSortMode(preferenceScreen);
        createTaskPrefs(preferenceScreen);

        // Wires the font-size preference, which comes from the XML rather than being created here.
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Rebuilds every summary from stored values, so changes made while another activity was in
        // front show up when the screen returns.
        setFontSizeSummary();
        setSortModeSummary();
        setFolderSummary();
        setContextSummary();
        setTagSummary();
        setStatusSummary();
        setGoalSummary();
    }

    private void bindViews() {
        // Found by the unsuffixed key because it is declared in the XML; the value it edits is
        // stored under the suffixed key instead.
        final Preference fontSizePreference = findPreference(getString(R.string.key_widget_font_size));
        fontSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(AppWidgetSettingsFragment.this.getContext());
                View content = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
                mAlertDialogBuilder.setTitle(getString(R.string.widget_font_size));
                mAlertDialogBuilder.setView(content);

                final NumberPicker numberPicker = content.findViewById(R.id.dialog_number_picker);
                // The font size is limited to 12 through 30, and with wrapping off the wheel stops
                // at both ends.
                numberPicker.setMinValue(12);
                numberPicker.setMaxValue(30);
                // Starts on the widget's current size as read through PreferenceHelper.
                numberPicker.setValue(PreferenceHelper.getWidgetFontSize(getActivity(), mAppWidgetId));
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        Logger.d(TAG, "onValueChange: " + newVal);
                    }
                });

                mAlertDialogBuilder.setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Logger.d(TAG, "onClick: " + numberPicker.getValue());
                        // Saved only when Done is pressed, under the base key plus widget id; this
                        // is the key onSharedPreferenceChanged matches to refresh the summary.
                        mPreferences.edit().putInt(getString(R.string.key_widget_font_size) + mAppWidgetId, numberPicker.getValue()).apply();
                        arg0.dismiss();
                    }
                });
                // Cancel closes the dialog without saving, so the picker's value is discarded.
                mAlertDialogBuilder.setNegativeButton(getString(com.dg.cloud.dropbox.R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                mAlertDialogBuilder.create().show();
                return true;
            }
        });
    }

    private void createAlignText(PreferenceScreen screen) {
        CheckBoxPreference alignTextPreference = new CheckBoxPreference(getContext());
        alignTextPreference.setKey(getString(R.string.key_widget_align_text) + mAppWidgetId);
        // The default comes from a string resource, and Boolean.valueOf gives true only for the
        // text true in any case.
        alignTextPreference.setDefaultValue(Boolean.valueOf(getString(R.string.def_pref_widget_align_text)));
        alignTextPreference.setTitle(R.string.widget_align_text);
        alignTextPreference.setSummary(R.string.widget_align_text_summary);
        screen.addPreference(alignTextPreference);
    }

    private void createForceShowTime(PreferenceScreen screen) {
        CheckBoxPreference forceShowTimePreference = new CheckBoxPreference(getContext());
        forceShowTimePreference.setKey(getString(R.string.key_widget_force_show_time) + mAppWidgetId);
        forceShowTimePreference.setDefaultValue(Boolean.valueOf(getString(R.string.def_pref_widget_force_show_time)));
        forceShowTimePreference.setTitle(R.string.widget_force_show_time);
        screen.addPreference(forceShowTimePreference);
    }

    private void createSortMode(PreferenceScreen screen) {
        Preference sortModePreference = new Preference(getContext());
        // A plain Preference holding the sort mode name; its value is written by the dialog below
        // rather than by the preference itself.
        sortModePreference.setKey(getString(R.string.key_pref_sort_mode) + mAppWidgetId);
        sortModePreference.setDefaultValue(getString(R.string.duedate));
        sortModePreference.setTitle(R.string.menu_sort_mode);
        sortModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences prefs = ApplUtility.getPreferences(getContext());
                // Reads the current mode, falling back to the duedate name when the widget has
                // none yet.
                final String sortMode = prefs.getString(getString(R.string.key_pref_sort_mode) + mAppWidgetId, SortMode.duedate.name());
                // The adapter lists the SortMode constants and is given the current one.
                final EnumAdapter<SortMode> sortModes = new EnumAdapter<>(getContext(), SortMode.valueOf(sortMode), SortMode.class, null);
                new AlertDialog.Builder(getContext())
                    .setTitle(R.string.menu_sort_mode)
                    .setCancelable(true)
                    .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setAdapter(sortModes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The clicked row index is mapped straight onto SortMode.values(), so
                            // the adapter rows must follow the enum's declaration order.
                            final String sortModeName = SortMode.values()[item].name();
                            // Writes only when the choice differs from the stored mode, so picking
                            // the current mode causes no preference change.
                            if (!sortMode.equals(sortModeName)) {
                                prefs.edit().putString(getString(R.string.key_pref_sort_mode) + mAppWidgetId, sortModeName).apply();
                            }
                        }
                    })
                    .create().show();
                return true;
            }
        });
        screen.addPreference(sortModePreference);
    }

    private void createTaskPrefs(PreferenceScreen screen) {
        // Groups all filter settings under one category; each preference below is added to it
        // rather than to the screen.
        final PreferenceCategory hotlistCategory = new PreferenceCategory(getContext());
        hotlistCategory.setTitle(R.string.pref_filters);
        screen.addPreference(hotlistCategory);

        final CheckBoxPreference hideUntilPreference = new CheckBoxPreference(getContext());
        // Each filter key gets the widget id appended so every widget keeps its own filter set.
        hideUntilPreference.setKey(getString(R.string.key_pref_hide_until) + mAppWidgetId);
        hideUntilPreference.setTitle(R.string.hideUntil);
        hideUntilPreference.setDefaultValue(false);
        hotlistCategory.addPreference(hideUntilPreference);

        final CheckBoxPreference useHotlistPreference = new CheckBoxPreference(getContext());
        useHotlistPreference.setKey(getString(R.string.key_pref_widget_use_hotlist_prefs) + mAppWidgetId);
        useHotlistPreference.setTitle(R.string.widget_use_hotlist_prefs);
        useHotlistPreference.setDefaultValue(Boolean.valueOf(getString(R.string.key_pref_widget_use_hotlist_prefs)));
        hotlistCategory.addPreference(useHotlistPreference);

        CheckBoxPreference starredPref = new CheckBoxPreference(getContext());
        starredPref.setKey(getString(R.string.key_pref_filter_on_star) + mAppWidgetId);
        starredPref.setTitle(R.string.STARRED);
        starredPref.setDefaultValue(false);
        hotlistCategory.addPreference(starredPref);

        CheckBoxPreference listenForBroadcastPref = new CheckBoxPreference(getContext());
        listenForBroadcastPref.setKey(getString(R.string.key_pref_listen_locator_broadcast_message) + mAppWidgetId);
        listenForBroadcastPref.setTitle(R.string.widget_listen_locator_broadcast);
        listenForBroadcastPref.setSummary(R.string.widget_listen_locator_broadcast_summary);
        listenForBroadcastPref.setDefaultValue(false);
        hotlistCategory.addPreference(listenForBroadcastPref);

        ListPreference folderPreference = new ListPreference(getContext());
        folderPreference.setKey(getString(R.string.key_pref_filter_on_folders_str) + mAppWidgetId);
        // -1 is the value of the Any entry that addFolders puts first.
        folderPreference.setDefaultValue("-1");
        folderPreference.setTitle(R.string.folders);
        // Fills the choices from the folder table when the screen is built, so folders added later
        // appear only after the screen is recreated.
        addFolders(folderPreference);
        hotlistCategory.addPreference(folderPreference);

        Preference contextPreference = new Preference(getContext());
        contextPreference.setKey(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId);
        contextPreference.setTitle(R.string.contexts);
        contextPreference.setDefaultValue("");
        contextPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(getContext(), GtdContextList.class);
                // The list activity receives the current filter under the base key, without the
                // widget id, and sends its result back under that same key.
                intent.putExtra(getString(R.string.key_pref_filter_on_contexts), mPreferences.getString(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId, ""));
                // Tells the list activity it was opened from widget settings.
                intent.putExtra("flag_widget", true);
                mContextFilterStartForResult.launch(intent);
                // Returning false leaves the click unconsumed; the value is saved by the result
                // callback, not here.
                return false;
            }
        });
        hotlistCategory.addPreference(contextPreference);

        Preference tagPreference = new Preference(getContext());
        tagPreference.setKey(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId);
        tagPreference.setTitle(R.string.tags);
        tagPreference.setDefaultValue("");
        tagPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(getContext(), TagList.class);
                intent.putExtra(getString(R.string.key_pref_filter_on_tags), mPreferences.getString(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId, ""));
                intent.putExtra("flag_widget", true);
                // Also passes the and/or combination flag for this widget, defaulting to true when
                // none is stored.
                intent.putExtra(getString(R.string.key_pref_filter_expr_and_or), mPreferences.getBoolean(getString(R.string.key_pref_filter_expr_and_or) + mAppWidgetId, true));
                mTagFilterStartForResult.launch(intent);
                return false;
            }
        });
        hotlistCategory.addPreference(tagPreference);

        Preference statusPreference = new Preference(getContext());
        statusPreference.setKey(getString(R.string.key_pref_filter_on_status) + mAppWidgetId);
        statusPreference.setTitle(R.string.status);
        statusPreference.setDefaultValue("");
        statusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(getContext(), StatusList.class);
                intent.putExtra(getString(R.string.key_pref_filter_on_status), mPreferences.getString(getString(R.string.key_pref_filter_on_status) + mAppWidgetId, ""));
                intent.putExtra("flag_widget", true);
                intent.putExtra(getString(R.string.key_pref_filter_expr_and_or), mPreferences.getBoolean(getString(R.string.key_pref_filter_expr_and_or) + mAppWidgetId, true));
                mStatusFilterStartForResult.launch(intent);
                return false;
            }
        });
        hotlistCategory.addPreference(statusPreference);

        ListPreference goalPreference = new ListPreference(getContext());
        goalPreference.setKey(getString(R.string.key_pref_filter_on_goals_str) + mAppWidgetId);
        goalPreference.setDefaultValue("-1");
        goalPreference.setTitle(R.string.goals);
        addGoals(goalPreference);
        hotlistCategory.addPreference(goalPreference);
    }

    private void addFolders(ListPreference folderPreference) {
        List<String> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        // The first choice is always Any with value -1; each folder then adds its title as the
        // label and its id, as a string, as the value.
        entries.add(getString(R.string.btn_any));
        values.add("-1");

        FolderDAOImpl folderDAOImpl = new FolderDAOImpl(getContext());
        List<Folder> folders = folderDAOImpl.findAll();
        for (Folder f : folders) {
            entries.add(f.getTitle());
            values.add(Long.toString(f.getId()));
        }
        // The DAO is released once the list has been read.
        folderDAOImpl.destroy();
        // Entries and values are index-aligned, so label i is shown for value i; for two folders
        // with ids 4 and 9 the values are -1, 4, 9.
        folderPreference.setEntries(entries.toArray(new String[0]));
        folderPreference.setEntryValues(values.toArray(new CharSequence[0]));
    }

    private void addGoals(ListPreference goalPreference) {
        List<String> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        entries.add(getString(R.string.btn_any));
        values.add("-1");

        GoalDAOImpl goalDAOImpl = new GoalDAOImpl(getContext());
        List<Goal> goals = goalDAOImpl.findAll();
        for (Goal g : goals) {
            entries.add(g.getTitle());
            values.add(Long.toString(g.getId()));
        }
        goalDAOImpl.destroy();
        goalPreference.setEntries(entries.toArray(new String[0]));
        goalPreference.setEntryValues(values.toArray(new CharSequence[0]));
    }

    /**
     * Shows the widget's current font size, read through PreferenceHelper with the widget id, as
     * the summary of the XML font-size preference.
     */
    private void setFontSizeSummary() {
        int fontSize = PreferenceHelper.getWidgetFontSize(getActivity(), mAppWidgetId);
        Preference fontSizePreference = findPreference(getString(R.string.key_widget_font_size));
        fontSizePreference.setSummary(Integer.toString(fontSize));
    }

    private void setFolderSummary() {
        // Refreshes the shared mPreferences field from the screen; the click listeners and result
        // callbacks also use that field.
        mPreferences = getPreferenceScreen().getSharedPreferences();
        // The folder filter is stored as a string and parsed to a number, with -1 as the default
        // when nothing is stored.
        Long folderId = Long.valueOf(mPreferences.getString(getString(R.string.key_pref_filter_on_folders_str) + mAppWidgetId, "-1"));
        String folderSummary = "";
        // -1 shows Any and 0 shows the explicit-none label; any other id is looked up, and a
        // folder no longer in the table shows ???.
        if (folderId == -1) {
            folderSummary = getString(R.string.btn_any);
        } else if (folderId == 0) {
            folderSummary = getString(R.string.none_explicit);
        } else {
            FolderDAOImpl folderDAOImpl = new FolderDAOImpl(getContext());
            Folder folder = folderDAOImpl.findById(folderId);
            folderDAOImpl.destroy();
            folderSummary = (folder == null ? "???" : folder.getTitle());
        }

        Preference folderPreference = findPreference(getString(R.string.key_pref_filter_on_folders_str) + mAppWidgetId);
        folderPreference.setSummary(folderSummary);
    }

    /**
     * Same scheme as the folder summary, applied to the goal filter and the goal table.
     */
    private void setGoalSummary() {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        Long goalId = Long.valueOf(mPreferences.getString(getString(R.string.key_pref_filter_on_goals_str) + mAppWidgetId, "-1"));
        String goalSummary = "";
        if (goalId == -1) {
            goalSummary = getString(R.string.btn_any);
        } else if (goalId == 0) {
            goalSummary = getString(R.string.none_explicit);
        } else {
            GoalDAOImpl goalDAOImpl = new GoalDAOImpl(getContext());
            Goal goal = goalDAOImpl.findById(goalId);
            goalDAOImpl.destroy();
            // A goal id with no matching record shows ??? instead of a title.
            goalSummary = (goal == null ? "???" : goal.getTitle());
        }

        Preference goalPreference = findPreference(getString(R.string.key_pref_filter_on_goals_str) + mAppWidgetId);
        goalPreference.setSummary(goalSummary);
    }

    private void setContextSummary() {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        // Contexts are stored as one string of ids separated by delimiter characters; the empty
        // string means no filter.
        String contexts = mPreferences.getString(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId, "");
        String value;
        if (contexts.length() == 0) {
            value = getString(R.string.btn_any);
        } else if (contexts.equals("|\u00ac0|\u00ac")) {
            value = getString(R.string.btn_no_context);
        } else {
            final StringBuilder summary = new StringBuilder();
            final ContextDAOImpl contextDAO = new ContextDAOImpl(getContext());
            // StringTokenizer splits on each character of the delimiter argument, so separators at
            // the ends yield no empty tokens; ids 3 and 5 give the tokens 3 and 5.
            final StringTokenizer st = new StringTokenizer(contexts, "|\u00ac");
            while (st.hasMoreElements()) {
                String token = (String) st.nextElement();
                // Each token is parsed as a long id and looked up; tokens must be numeric.
                GtdContext context = contextDAO.findById(Long.parseLong(token));
                if (context == null) {
                    // Id 0 has no record but means no context, so it gets that label; any other
                    // missing id shows ???.
                    if ("0".equals(token)) {
                        summary.append(getString(R.string.btn_no_context));
                    } else {
                        summary.append("???");
                    }
                } else {
                    summary.append(context.getTitle());
                }
                // A separator follows each title except the last, so contexts titled A and B give
                // A, B.
                if (summary.length() > 0 && st.hasMoreElements()) {
                    summary.append(", ");
                }
            }
            // The DAO is released only after the whole list has been resolved.
            contextDAO.destroy();
            value = summary.toString();
        }
        findPreference(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId).setSummary(value);
    }

    private void setTagSummary() {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        String tags = mPreferences.getString(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId, "");
        String tagSummary;
        // The empty string means no tag filter; the id-0 string means no tag; other strings are
        // turned into text by TagHelper.
        if (tags.equals("")) {
            tagSummary = getString(R.string.btn_any);
        } else if (tags.equals("|\u00ac0|\u00ac")) {
            tagSummary = getString(R.string.btn_no_tag);
        } else {
            tagSummary = TagHelper.parseTag(getContext(), tags);
        }

        Preference searchByTagPreference = findPreference(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId);
        searchByTagPreference.setSummary(tagSummary);
    }

    private void setStatusSummary() {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        String statusFilter = mPreferences.getString(getString(R.string.key_pref_filter_on_status) + mAppWidgetId, "");
        StringBuilder statusSummary = new StringBuilder();
        // An empty status filter shows Any; otherwise GuiHelper appends its description of the
        // stored filter, read with this widget's key, into the builder.
        if (statusFilter.equals("")) {
            statusSummary.append(getString(R.string.btn_any));
        } else {
            GuiHelper.getStatusFilterInfo(getContext(), mPreferences, getString(R.string.key_pref_filter_on_status) + mAppWidgetId, statusSummary, false);
        }
        findPreference(getString(R.string.key_pref_filter_on_status) + mAppWidgetId).setSummary(statusSummary.toString());
    }

    private void setSortModeSummary() {
        mPreferences = getPreferenceScreen().getSharedPreferences();
        String sortCodeStr = mPreferences.getString(getString(R.string.key_pref_sort_mode) + mAppWidgetId, SortMode.duedate.name());
        // The stored enum name is used as a resource key to get the displayed text.
        String sortModeSummary = ResourceHelper.getStringFromKey(getContext(), sortCodeStr);
        findPreference(getString(R.string.key_pref_sort_mode) + mAppWidgetId).setSummary(sortModeSummary);
    }

    /**
     * Registered as field initializers, so the launchers exist before the fragment is created, as
     * registerForActivityResult requires.
     */
    final ActivityResultLauncher<Intent> mContextFilterStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any result other than RESULT_OK, such as Back, leaves the stored filter
                // unchanged.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String ctxString = intent.getStringExtra(getString(R.string.key_pref_filter_on_contexts));
                    Logger.d(TAG,"tokens:" + ctxString);
                    // The result arrives under the base key and is stored under the suffixed key;
                    // commit writes synchronously, so the value is saved once this returns.
                    mPreferences.edit().putString(getString(R.string.key_pref_filter_on_contexts)  + mAppWidgetId, ctxString).commit();
                }
            });

    final ActivityResultLauncher<Intent> mTagFilterStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String tempId = intent.getStringExtra(getString(R.string.key_pref_filter_on_tags));
                    Logger.d(TAG,"id:" + tempId);
                    mPreferences.edit().putString(getString(R.string.key_pref_filter_on_tags)  + mAppWidgetId, tempId).commit();
                    // The tag result also carries the and/or flag, defaulting to true when the
                    // extra is missing, and it is stored per widget next to the tag filter.
                    boolean tempAndOr = intent.getBooleanExtra(getString(R.string.key_pref_filter_expr_and_or), true);
                    mPreferences.edit().putBoolean(getString(R.string.key_pref_filter_expr_and_or) + mAppWidgetId, tempAndOr).commit();
                }
            });

    /**
     * The status result stores only the status filter string.
     */
    final ActivityResultLauncher<Intent> mStatusFilterStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String tempId = intent.getStringExtra(getString(R.string.key_pref_filter_on_status));
                    Logger.d(TAG,"id:" + tempId);
                    // Moves the value from the base key in the result to this widget's suffixed
                    // key.
                    mPreferences.edit().putString(getString(R.string.key_pref_filter_on_status)  + mAppWidgetId, tempId).commit();
                }
            });

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The font size is compared with its suffixed key, the one the dialog writes, not the base
        // key of the XML preference.
        if (key.equals(getString(R.string.key_widget_font_size) + mAppWidgetId)) {
            setFontSizeSummary();
        } else if (key.equals(getString(R.string.key_pref_sort_mode) + mAppWidgetId)) {
            setSortModeSummary();
        } else if (key.equals(getString(R.string.key_pref_filter_on_folders_str) + mAppWidgetId)) {
            setFolderSummary();
        } else if (key.equals(getString(R.string.key_pref_filter_on_contexts) + mAppWidgetId)) {
            setContextSummary();
        } else if (key.equals(getString(R.string.key_pref_filter_on_tags) + mAppWidgetId)) {
            setTagSummary();
        } else if (key.equals(getString(R.string.key_pref_filter_on_status) + mAppWidgetId)) {
            setStatusSummary();
        } else if (key.equals(getString(R.string.key_pref_filter_on_goals_str) + mAppWidgetId)) {
            setGoalSummary();
        }
    }
}
