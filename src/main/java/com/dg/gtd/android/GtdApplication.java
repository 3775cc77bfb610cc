/*
 * Sets up process-wide services when the app starts. It obtains the database adapter, registers
 * four notification channels, schedules backups and the floating-check intent, and then, after a
 * delay, broadcasts a request to update floating tasks. It also applies a language preference
 * stored as "lang" or "lang_country". attachBaseContext wraps the base context in a configuration
 * for that locale, and setConfigLocale applies the same preference to any context passed in. Both
 * locale paths also change the JVM default locale.
 */
package com.dg.gtd.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.android.common.Logger;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.activity.BackupSettings;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.intent.IntentUtils;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.utility.PreferenceHelper;

import java.util.Locale;
import java.util.StringTokenizer;

public class GtdApplication extends Application {

    static final String TAG = GtdApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "onCreate");

        try {
            // Loading the class here runs its static initialization on the main thread during
            // startup; if the class is not found, the error is only logged.
            Class.forName("android.os.AsyncTask");
            Logger.d(TAG, "android.os.AsyncTask touched");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Touching android.os.AsyncTask", e);
        }

        // Called with the application instance, so the adapter is bound to the application rather
        // than to any activity.
        DbAdapter.getInstance(this);
        createNotificationChannels();
        BackupSettings.scheduleBackup(this);
        IntentUtils.setFloatingCheckIntent(this);
        setNextAlarmWithDelay();
    }

    /*
        Asks the utility service, after a short delay, to update the floating tasks
     */
    private void setNextAlarmWithDelay() {
        // A plain background thread waits 7000 ms so that startup is not held up. An interruption
        // only cuts the wait short, and the broadcast is still sent.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {
                }

                Intent intent = new Intent("com.dg.gtd.sync.UTILITY_SERVICE");
                // Setting the package limits delivery of the broadcast to receivers inside this
                // app; the operation extra carries the enum constant's name.
                intent.setPackage(GtdApplication.this.getPackageName());
                intent.putExtra("operation", DgtIntent.ServiceOperations.UpdateFloatingTasks.name());
                new UtilityServiceFactory().sendBroadcast(GtdApplication.this, intent);
            }
        }.start();
    }

    @Override
    public void onTerminate() {
        Logger.d(TAG, "onTerminate");

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so every resource lookup in the application
        // already sees the chosen locale.
        super.attachBaseContext(updateBaseContextLocale(base));
    }

    public Context updateBaseContextLocale(Context context) {
        SharedPreferences sp = PreferenceHelper.getSharedPreferences(context);

        String key = context.getString(R.string.key_pref_language);
        // An empty stored value means no language has been chosen, and the context is returned
        // unchanged.
        String locStr = sp.getString(key, "");
        if (!"".equals(locStr)) {
            // "pt_BR" splits into language "pt" and country "BR", while "de" has no second token
            // and gives country "".
            StringTokenizer st = new StringTokenizer(locStr, "_");
            String lang = st.nextToken();
            String country = (st.hasMoreTokens()) ? st.nextToken() : "";
            Locale locale = new Locale(lang, country);
            Locale.setDefault(locale);
            return setLocale(context, locale);
        } else
            return context;
    }

    /**
     * Parses the preference the same way as updateBaseContextLocale, but discards the context
     * built by setLocale, and does nothing when the preference is empty.
     */
    public static void setConfigLocale(Context context) {
        Logger.d(TAG, "setConfigLocale");

        SharedPreferences sp = PreferenceHelper.getSharedPreferences(context);

        String key = context.getString(R.string.key_pref_language);
        String locStr = sp.getString(key, "");
        if (!"".equals(locStr)) {
            StringTokenizer st = new StringTokenizer(locStr, "_");
            String lang = st.nextToken();
            String country = (st.hasMoreTokens()) ? st.nextToken() : "";

            Log.d(TAG, lang + " " + country);

            setLocale(context, new Locale(lang, country));
        }
    }

    public static Context setLocale(Context context, Locale locale) {
        return updateResources(context, locale);
    }

    /**
     * Sets the default locale, writes the locale into the context's resource Configuration, and
     * returns a new context built from it; callers must use the returned context.
     */
    private static Context updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Runs on every start; channel IDs stay fixed, so the same four channels are registered each
     * time.
     */
    private void createNotificationChannels() {
        createRemindersNotificationChannel();
        createSilentRemindersNotificationChannel();
        createBackgroundActivitiesNotificationChannel();
        createErrorRemindersNotificationChannel();
    }

    private void createRemindersNotificationChannel() {
        CharSequence name = getString(R.string.channel_name_reminders);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Notifications must name "dgt_channel_reminders" to be posted here; the channel has high
        // importance and no description.
        NotificationChannel channel = new NotificationChannel("dgt_channel_reminders", name, importance);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private void createSilentRemindersNotificationChannel() {
        CharSequence name = getString(R.string.channel_name_silent_reminders);
        String description = getString(R.string.channel_name_silent_reminders_desc);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(
                "dgt_channel_silent_reminders", name, importance);
        channel.setDescription(description);
        // Vibration is off and the sound is null, so this high-importance channel alerts without
        // noise or vibration.
        channel.enableVibration(false);
        channel.setSound(null, null);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private void createBackgroundActivitiesNotificationChannel() {
        // Name and description come from the dropbox module's R class; minimum importance keeps
        // these notifications unobtrusive.
        CharSequence name = getString(com.dg.cloud.dropbox.R.string.channel_name_background_services);
        String description = getString(com.dg.cloud.dropbox.R.string.channel_name_background_services_desc);
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel("my_channel_bg_activities", name, importance);
        channel.setDescription(description);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /*
     Using backport of the Channel Notifications Android 8.0
     */
    public void createErrorRemindersNotificationChannel() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The error channel is built only if no channel with this ID exists yet; the name string
        // is also used as the description.
        NotificationChannelCompat notificationChannel = notificationManager.getNotificationChannelCompat("dgt.ERROR_CHANNEL_ID");

        if (notificationChannel == null) {
            CharSequence name = getString(R.string.channel_name_error_reminders);
            String description = getString(R.string.channel_name_error_reminders);
            int importance = NotificationManagerCompat.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannelCompat
                    .Builder("dgt.ERROR_CHANNEL_ID", importance)
                    .setName(name)
                    .setDescription(description)
                    .setVibrationEnabled(false)
                    .setSound(null, null)
                    .build();
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
