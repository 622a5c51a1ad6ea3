/*
 * Tests the account screens. They cover sign-up, syncing up, logging in again after all local data
 * is cleared, identity refresh and logout, upgrade prices, and downloading pronunciation audio.
 * Each test calls startServer, onboards with helpers from ScreenTest, then drives real activities
 * and uses Await.until to let background tasks and requests finish on the main looper. The helpers
 * here sign up and log in with one fixed email and password, read my_word rows as joined strings,
 * and clear the preferences and words to imitate a fresh install.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountSyncTest extends ScreenTest {
    /**
     * The single account every test uses; the refusal test logs in with a different password.
     */
    private static final String EMAIL = "li@example.com", PASSWORD = "secret";

    @Test
    public void accountBringsBackWordsSettingAndPlanOnAFreshInstall() throws Exception {
        startServer();
        onboard("vi", 5, 1, 3);
        signUp();
        // Recorded before the data is cleared so the restored trial start can be compared exactly.
        String trialStart = shared.getUpgradedTime();
        saveWords(3, 1);
        // Captured before syncing; the same rows must come back after login.
        List<String> words = myWords();
        chooseDailyNumWords(8);

        IdentityActivity identity = start(IdentityActivity.class);
        tap(identity, string(R.string.action_sync_up));
        // Syncing up runs asynchronously. The logout action appears only once syncing completes,
        // which is the signal waited for here.
        Await.until(() -> find(identity, string(R.string.action_logout)) != null);
        assertTrue(shared.allChangesSynchronized());

        freshInstall();
        // my_word is empty here, so any words found later came from the server.
        assertTrue(myWords().isEmpty());
        LoginActivity login = logIn(PASSWORD);
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Checking the size as well means two empty lists cannot pass the comparison below.
        assertEquals(3, words.size());
        assertEquals(words, myWords());
        assertEquals(8, shared.getDailyNumWords());
        assertEquals(Shared.PLAN_TRIAL, shared.getUpgradedPlan());
        // The plan and its start time come back unchanged, not as a new trial starting now.
        assertEquals(trialStart, shared.getUpgradedTime());
    }

    @Test
    public void identityRefreshesByAuthKeyAndLogsOutOnlyOnceSynced() throws Exception {
        startServer();
        onboard("en", 5, 1);
        signUp();
        shared.editIdentity(Shared.IDENTITY_USERNAME, "stale name");
        chooseDailyNumWords(8);

        IdentityActivity identity = start(IdentityActivity.class);
        Await.until(() -> find(identity, EMAIL) != null);
        assertTrue(texts(identity).containsAll(Arrays.asList("TRIAL", string(R.string.action_sync_up))));
        assertNull(find(identity, string(R.string.action_logout)));
        // logout returns false while the daily word count change is unsynced, and the auth key is
        // kept.
        assertFalse(shared.logout());
        assertEquals("Please sync before you can logout", ShadowToast.getTextOfLatestToast());
        assertFalse(authKey().isEmpty());

        tap(identity, string(R.string.action_sync_up));
        tap(identity, string(R.string.action_logout));
        // After a sync, logout clears both the auth key and the native language code, and the
        // screen moves on to MainActivity.
        assertEquals("", authKey());
        assertEquals("", shared.getNativeLanguageCode());
        follow(identity, MainActivity.class);
    }

    @Test
    public void upgradeOptionsShowTheServersPricesAndPromotion() throws Exception {
        startServer();
        onboard("en", 5, 1);
        UpgradeOptionsActivity options = start(UpgradeOptionsActivity.class);
        TextView proPrice = options.findViewById(R.id.plan_pro_price);
        // The pro price fills in only after the response arrives, so it signals that the page has
        // loaded.
        Await.until(() -> proPrice.getText().length() > 0);

        List<String> seen = texts(options);
        assertTrue(seen.containsAll(Arrays.asList("US$29.99", "-50%", "US$14.99", "-40%", "US$8.99", "-25%",
                "US$5.49", "US$1.99", "Spring sale", "Up to 50% off every plan this week.")));
        assertEquals(View.GONE, options.findViewById(R.id.plan_quarterly_discount).getVisibility());
        assertFalse(seen.contains(string(R.string.action_all_options)));
        ImageView banner = options.findViewById(R.id.img_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is visible at once, but its image arrives later.
        Await.until(() -> banner.getDrawable() != null);
    }

    @Test
    public void pronunciationIsDownloadedFromTheServer() throws Exception {
        startServer();
        // Built by Util.getWordPronUri, so the test requests the same URL the app would.
        String url = Util.getWordPronUri(context, "你好", "ni3hao3");
        List<Integer> progress = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        new DownloadFilesTask(context, new ArrayList<>(Arrays.asList(url)), new DownloadFilesTask.Callback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onDone(ArrayList<String> done) {
                paths.addAll(done);
            }
        }).execute();
        Await.until(() -> !paths.isEmpty());

        // The downloaded file must hold exactly the bytes served at the URL.
        assertArrayEquals(read(new URL(url).openStream()), Files.readAllBytes(Paths.get(paths.get(0))));
        // Once the single file is done, the last progress value reported must be 1000.
        assertEquals(1000, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void wrongPasswordAndUnknownAuthKeyAreRefused() throws Exception {
        startServer();
        onboard("en", 5, 1);
        signUp();
        freshInstall();

        LoginActivity login = logIn("wrong");
        TextView feedback = login.findViewById(R.id.feedback);
        Await.until(() -> feedback.getVisibility() == View.VISIBLE);
        assertEquals("Wrong email or password", feedback.getText().toString());
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
        assertEquals("", authKey());

        shared.editIdentity(Shared.IDENTITY_AUTH_KEY, "unknown");
        IdentityActivity identity = start(IdentityActivity.class);
        Await.until(() -> find(identity, string(R.string.action_create_an_account)) != null);
        assertEquals("", authKey());
    }

    private void signUp() throws Exception {
        // Signs up with the fixed account. Success starts MainActivity, stores an auth key and
        // leaves nothing to sync.
        SignUpActivity signUp = start(SignUpActivity.class);
        fill(signUp, R.id.email_field, EMAIL);
        fill(signUp, R.id.password_field, PASSWORD);
        fill(signUp, R.id.password_retyped_field, PASSWORD);
        signUp.findViewById(R.id.submit_button).performClick();
        Await.until(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertFalse(authKey().isEmpty());
        assertTrue(shared.allChangesSynchronized());
    }

    private void chooseDailyNumWords(int number) throws Exception {
        // Picks a daily word count on the no-billing screen and applies it. The tapped label is
        // the same num_words string the screen shows for that number.
        SelectDailyNumWordsNoBillingActivity numWords = start(SelectDailyNumWordsNoBillingActivity.class);
        tap(numWords, string(R.string.num_words, number));
        tap(numWords, string(R.string.action_apply));
    }

    /**
     * Submits without waiting, so callers can check either the next activity or the feedback text.
     */
    private LoginActivity logIn(String password) {
        LoginActivity login = start(LoginActivity.class);
        fill(login, R.id.email_field, EMAIL);
        fill(login, R.id.password_field, password);
        login.findViewById(R.id.submit_button).performClick();
        return login;
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String authKey() {
        // Reads the identity preferences directly; an absent key counts as an empty string.
        return shared.identity.getString(Shared.IDENTITY_AUTH_KEY, "");
    }

    /** Three of the chosen topics' words saved as SelectWords saves them: two to learn, one known. */
    private List<String> myWords() {
        List<String> rows = new ArrayList<>();
        // Each row's columns are joined with '|' and rows are ordered by word, so whole rows, flag
        // and added_time included, can be compared as strings.
        Cursor cursor = new OpenDbHelper(context).getReadableDatabase().rawQuery("SELECT word, phonetic, pronunciation, "
                + "translation, language_code, flag, added_time FROM my_word ORDER BY word", null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append('|');
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /** The app as newly installed: no preferences and no words. */
    private void freshInstall() {
        // These four preference files and the my_word rows are what a fresh install lacks. commit
        // writes synchronously, so the next step already sees them cleared.
        for (String name : new String[]{"setting", "identity", "upgraded", "sync"})
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        shared.clearMyWords();
    }


    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in chunks of up to 4096 bytes until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
