/*
 * Checks a new user's first journeys through real screens, with ScreenTest's start, tap and follow
 * helpers building each activity, idling the main looper and opening whatever screen the previous
 * one launched. Each test reads the outcome back through the Shared instance `shared`, so
 * assertions see what the screens stored. The flows cover the trial granted on first start,
 * onboarding through language, daily word count and topics to the board offering today's words,
 * and an upgrade that stays refused until BillingService is told to approve the next purchase.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;

import store.BillingService;

public class FirstJobsTest extends ScreenTest {

    @Test
    public void newUserStartsOnTheWelcomeBoardWithATrial() throws Exception {
        MainActivity main = start(MainActivity.class);

        // The first start shows the welcome board and grants a trial with no day used yet, so the
        // remaining days equal the trial's length.
        assertTrue(texts(main).contains(string(R.string.start_my_course)));
        assertEquals(Shared.PLAN_TRIAL, shared.getUpgradedPlan());
        assertTrue(shared.isTrialAccess());
        assertEquals(shared.getTrialNumDays(), shared.getTrialNumDaysRemaining());
    }

    @Test
    public void onboardingLeadsToTheBoardThatOffersTodaysWords() throws Exception {
        MainActivity main = start(MainActivity.class);
        tap(main, string(R.string.start_my_course));

        SelectNativeLanguageActivity language = follow(main, SelectNativeLanguageActivity.class);
        tap(language, "English");
        tap(language, string(R.string.action_apply));
        assertEquals("en", shared.getNativeLanguageCode());

        SelectDailyNumWordsNoBillingActivity numWords = follow(language, SelectDailyNumWordsNoBillingActivity.class);
        // The option's text is the num_words string formatted with 8, matched ignoring case by
        // tap.
        tap(numWords, string(R.string.num_words, 8));
        tap(numWords, string(R.string.action_apply));
        assertEquals(8, shared.getDailyNumWords());

        SelectTopicsActivity topics = follow(numWords, SelectTopicsActivity.class);
        LinearLayout checkboxes = topics.findViewById(R.id.checkbox_group);
        // Topic checkboxes are added after the screen starts, so the group is polled until it has
        // children; the next two lines need at least two of them.
        Await.until(() -> checkboxes.getChildCount() > 0);
        ((CheckBox) checkboxes.getChildAt(0)).setChecked(true);
        ((CheckBox) checkboxes.getChildAt(1)).setChecked(true);
        tap(topics, string(R.string.action_apply));
        // Two checked boxes become two saved topic ids.
        assertEquals(2, shared.getTopicIds().size());

        MainActivity board = follow(topics, MainActivity.class);
        tap(board, string(R.string.select_words_for_today));
        follow(board, SelectWordsActivity.class);
    }

    @Test
    public void upgradeIsRefusedUnpaidAndGrantedOncePaid() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertEquals(Shared.PLAN_TRIAL, shared.getUpgradedPlan());
        // Copies today's pro SKU into the static field before the upgrade screen is started
        // directly.
        Shared.todaySkuPro = shared.getTodaySkuPro();

        UpgradeActivity upgrade = start(UpgradeActivity.class);
        Button upgradeButton = upgrade.findViewById(R.id.bt_upgrade);
        // Without an approved purchase the click leaves the plan at trial and shows the "Payment
        // not completed" text; idle lets the purchase result reach the screen first.
        upgradeButton.performClick();
        idle();
        assertEquals(Shared.PLAN_TRIAL, shared.getUpgradedPlan());
        assertTrue(texts(upgrade).contains("Payment not completed"));

        // Approves the next purchase, so this second click completes it and the plan becomes
        // PLAN_PRO with lifetime access.
        BillingService.approveNextPurchase();
        upgradeButton.performClick();
        idle();
        assertEquals(Shared.PLAN_PRO, shared.getUpgradedPlan());
        assertTrue(shared.isLifetimeAccess());
        assertFalse(shared.getUpgradedBillingPayload().isEmpty());
        assertNotNull(shared.getUpgradedTime());
        // The plan change is also queued in the sync changes JSON as "plan":PLAN_PRO.
        assertTrue(shared.getSyncChanges().contains("\"plan\":" + Shared.PLAN_PRO));
    }
}
