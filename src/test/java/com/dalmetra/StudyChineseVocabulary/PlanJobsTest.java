/*
 * Checks plans and reminders end to end: the trial's day countdown, an expired trial switching to
 * the minimum plan, an old free account buying more daily words, and a daily reminder alarm. The
 * trial's age is set by backdating the upgraded time in Shared, and tab switches screens through
 * the bottom navigation and follows the screen it starts. Dialog texts and positive buttons are
 * reached through Robolectric's latest dialog, and one test registers an account on StubServer
 * over HTTP before logging in through the app.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import store.BillingService;

public class PlanJobsTest extends ScreenTest {

    /**
     * Writes now minus days as the upgraded time in Shared.DATETIME_FORMAT, so the trial looks as
     * if it began that many days ago; with days 9 and a 10-day trial the screen reports its last
     * day.
     */
    private void startTrialDaysAgo(int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -days);
        shared.setUpgradedTime(new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.getDefault()).format(start.getTime()));
    }

    /**
     * Selecting a bottom navigation item makes the current screen start another; follow asserts
     * its class and starts it.
     */
    private static <T extends Activity> T tab(Activity from, int item, Class<T> expected) {
        ((BottomNavigationView) from.findViewById(R.id.navigation)).setSelectedItemId(item);
        return follow(from, expected);
    }

    /**
     * Uses the same visible-only traversal as texts, but from the dialog's window, so hidden views
     * in the dialog are skipped.
     */
    private static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<TextView>()))
            texts.add(view.getText().toString());
        return texts;
    }

    /**
     * Idles after the click so the button's listener, and any dialog or screen it starts, has run
     * before the next assertion.
     */
    private static void pressOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void trialShowsItsDaysLeftBehindTheIdentityTab() throws Exception {
        // Onboards in English with 8 daily words and topics 1 and 2.
        onboard("en", 8, 1, 2);
        UpgradeActivity upgrade = tab(start(MainActivity.class), R.id.action_identity, UpgradeActivity.class);
        assertEquals(R.id.action_identity, ((BottomNavigationView) upgrade.findViewById(R.id.navigation)).getSelectedItemId());
        // A fresh trial shows 10 days left.
        assertTrue(texts(upgrade).contains(string(R.string.num_days_of_trial_left, 10)));

        // Nine days back the screen switches to the one-day-left-today text rather than a count of
        // 1.
        startTrialDaysAgo(9);
        assertTrue(texts(start(UpgradeActivity.class)).contains(string(R.string.one_day_trial_left_today)));
    }

    @Test
    public void expiredTrialShowsTheUpgradeBoardWhoseOptionsSwitchToMinimum() throws Exception {
        onboard("en", 8, 1, 2);
        // Eleven days back is past the 10-day trial, so the main board shows the expired notice
        // and hides the select-words action.
        startTrialDaysAgo(11);
        MainActivity main = start(MainActivity.class);
        assertTrue(texts(main).contains(string(R.string.your_trial_is_expired)));
        assertFalse(texts(main).contains(string(R.string.select_words_for_today)));

        tap(main, string(R.string.action_all_options));
        // The options screen is built from its intent by hand, keeping its controller so it can be
        // paused, stopped and destroyed later.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeOptionsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<UpgradeOptionsActivity> options = Robolectric.buildActivity(UpgradeOptionsActivity.class, next).setup();
        idle();
        // Choosing the minimum plan first asks for confirmation in a dialog.
        options.get().findViewById(R.id.layout_minimum).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(confirm).contains(string(R.string.plan_minimum_confirm)));
        pressOk(confirm);

        // Confirming sets the minimum plan and lowers the daily words from 8 to 4, then opens a
        // second dialog naming the new version.
        assertEquals(Shared.PLAN_MINIMUM, shared.getUpgradedPlan());
        assertEquals(4, shared.getDailyNumWords());
        Dialog changed = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(changed).contains(string(R.string.now_you_are_using_xxx_version, Shared.PLAN_MINIMUM_LABEL)));
        pressOk(changed);
        // The second OK finishes the options screen and starts IdentityActivity.
        assertTrue(options.get().isFinishing());
        follow(options.get(), IdentityActivity.class);
        // Destroys the finished options screen as Android would before the main screen opens
        // again.
        options.pause().stop().destroy();
        assertTrue(shared.getSyncChanges().contains("\"plan\":" + Shared.PLAN_MINIMUM));
        assertTrue(shared.getSyncChanges().contains("\"daily_num_words\":4"));

        MainActivity again = start(MainActivity.class);
        // The main board offers today's words again; the text is polled rather than checked once.
        Await.until(() -> texts(again).contains(string(R.string.select_words_for_today)));
    }

    /** An account made before the trial existed: the server keeps no plan for it. */
    private static void registerAccount(String server, String email, String password) throws Exception {
        // Posts a JSON sign-up body built by concatenation, so email and password must hold no
        // characters that need JSON escaping; anything but HTTP 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/user/sign-up/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"lang\":\"en\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void freeAccountBuysPremiumThenUltimateForMoreDailyWords() throws Exception {
        // startServer also points the app at the same server, so the later login reaches the
        // account registered here.
        registerAccount(startServer().getBaseUrl(), "old@example.com", "secret");
        onboard("en", 8, 1, 2);
        LoginActivity login = start(LoginActivity.class);
        ((TextView) login.findViewById(R.id.email_field)).setText("old@example.com");
        ((TextView) login.findViewById(R.id.password_field)).setText("secret");
        login.findViewById(R.id.submit_button).performClick();
        // Login finishes in the background, so the test waits until it has started a screen.
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        // An account whose server record holds no plan is given PLAN_FREE after login.
        assertEquals(Shared.PLAN_FREE, shared.getUpgradedPlan());

        SettingsActivity settings = tab(main, R.id.action_settings, SettingsActivity.class);
        ((View) find(settings, string(R.string.daily_num_words)).getParent()).performClick();
        SelectDailyNumWordsActivity numWords = follow(settings, SelectDailyNumWordsActivity.class);
        Button apply = numWords.findViewById(R.id.bt_apply), upgrade = numWords.findViewById(R.id.bt_upgrade);

        // On the free plan 12 words is beyond the allowance, so Apply stays disabled.
        tap(numWords, string(R.string.num_words, 12));
        assertFalse(apply.isEnabled());
        // An unapproved purchase changes nothing: the plan stays free and Apply stays disabled.
        upgrade.performClick();
        idle();
        assertTrue(texts(numWords).contains("Payment not completed"));
        assertEquals(Shared.PLAN_FREE, shared.getUpgradedPlan());
        assertFalse(apply.isEnabled());

        // Each pair is a word count and the plan that allows it: 12 needs PLAN_PREMIUM, 16 needs
        // PLAN_ULTIMATE; each approved purchase enables Apply for the chosen count.
        for (int[] wanted : new int[][] {{12, Shared.PLAN_PREMIUM}, {16, Shared.PLAN_ULTIMATE}}) {
            tap(numWords, string(R.string.num_words, wanted[0]));
            assertFalse(apply.isEnabled());
            BillingService.approveNextPurchase();
            upgrade.performClick();
            idle();
            assertEquals(wanted[1], shared.getUpgradedPlan());
            assertTrue(apply.isEnabled());
        }
        // Applying saves 16, the count chosen last.
        apply.performClick();
        idle();
        assertEquals(16, shared.getDailyNumWords());
        // Both plan changes stay queued for sync, not just the latest.
        assertTrue(shared.getSyncChanges().contains("\"plan\":" + Shared.PLAN_PREMIUM));
        assertTrue(shared.getSyncChanges().contains("\"plan\":" + Shared.PLAN_ULTIMATE));
        // Applying returns to the settings screen.
        follow(numWords, SettingsActivity.class);
    }

    @Test
    public void dailyReminderIsScheduledFiresANotificationAndIsCancelled() throws Exception {
        SetupNotificationActivity setup = start(SetupNotificationActivity.class);
        tap(setup, string(R.string.action_pick_time));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 7:30 on the picker before confirming it.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The confirmed time schedules one alarm, read back without firing it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger lies in the future and at most a day (86400000 ms) away, so it is the next
        // 7:30, today or tomorrow.
        long untilAlarm = alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
        assertTrue(untilAlarm > 0 && untilAlarm <= 86400000L);
        // The alarm's pending intent targets AlertReceiver.
        assertEquals(AlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing delivers the broadcast; idle lets the receiver post its notification under
        // AlertReceiver.NOTIFICATION_ID.
        alarms.fireAlarm(alarm);
        idle();
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlertReceiver.NOTIFICATION_ID);
        assertEquals(string(R.string.daily_learning_reminder), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens MainActivity.
        assertTrue(shadowOf(reminder.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling removes every scheduled alarm and shows "Alarm canceled".
        tap(setup, string(R.string.action_cancel));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(texts(setup).contains("Alarm canceled"));
    }
}
