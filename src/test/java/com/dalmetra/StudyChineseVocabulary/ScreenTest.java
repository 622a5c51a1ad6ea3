package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Drives the app's screens as a user would: start, tap by text, follow the started screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a new application, so this state starts empty in every test.
     */
    protected final Shared shared = new Shared(context);

    @Before
    public void playEverySoundBriefly() {
        // Every sound lasts 300 ms and prepares with no delay, so playback ends quickly in every
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Stays null when a test starts no server, which stopServer allows for.
     */
    private StubServer server;

    /** Starts the servers' stand-in and points the app at it, until the test ends. */
    protected StubServer startServer() {
        server = StubServer.start();
        System.setProperty(Util.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    @After
    public void stopServer() {
        // Cleared after each test so the next test does not point at a stopped server.
        System.clearProperty(Util.SERVER_PROPERTY);
        if (server != null) server.stop();
    }

    /**
     * A user past the onboarding: the first start gives the trial, then the native language,
     * the daily number of words and the topics are chosen.
     */
    protected void onboard(String nativeLanguageCode, int dailyNumWords, Integer... topicIds) {
        // The first start of the main screen grants the trial. The choices below are then stored
        // directly rather than tapped through.
        start(MainActivity.class);
        shared.setNativeLanguageCode(nativeLanguageCode);
        shared.setDailyNumWords(dailyNumWords);
        // Copied into an ArrayList because Arrays.asList gives a list of fixed size.
        shared.setTopicIds(new ArrayList<>(java.util.Arrays.asList(topicIds)));
    }

    /** Saves count words of the user's topics as the app does, the last known ones as known. */
    protected ArrayList<SparseArray<String>> saveWords(int count, int known) throws Exception {
        ArrayList<SparseArray<String>> words = new ArrayList<>();
        new SuggestWordsTask(context, shared.getTopicIds(), count, new ArrayList<SparseArray<String>>(), words::addAll).execute();
        // Waits for exactly count words, so fewer suggestions never end the wait.
        Await.until(() -> words.size() == count);
        boolean[] saved = {false};
        // With count 4 and known 1, words 0 to 2 are saved to learn and word 3 as known. Known
        // must lie between 0 and count.
        new SaveMyWordsTask(context, new ArrayList<>(words.subList(0, count - known)),
                new ArrayList<>(words.subList(count - known, count)), new ArrayList<SparseArray<String>>(),
                new SaveMyWordsTask.Callback() {
                    // An error leaves saved false, so the wait below never ends on it.
                    public void onError() {
                    }

                    public void onSaved() {
                        saved[0] = true;
                    }
                }).execute();
        Await.until(() -> saved[0]);
        return words;
    }

    protected static void idle() {
        // Runs the main looper's tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the screen through create, start and resume.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(context, activityClass));
    }

    /** Starts the screen that the given one started last, checking its class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Taking the intent removes it, so each started screen can be followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    protected static List<TextView> textViews(View view, List<TextView> found) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                textViews(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** The visible texts of the screen, in order. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>()))
            texts.add(view.getText().toString());
        return texts;
    }

    /** Taps the visible view whose text is the given one, ignoring case. */
    protected static void tap(Activity activity, String text) throws Exception {
        // Screens may fill their views after starting, so the tap waits until the text appears.
        Await.until(() -> find(activity, text) != null);
        find(activity, text).performClick();
        idle();
    }

    protected static TextView find(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>()))
            if (view.getText().toString().equalsIgnoreCase(text)) return view;
        return null;
    }

    protected String string(int id, Object... args) {
        return context.getString(id, args);
    }
}
