/*
 * Runs the upgrade screen, where a user starts a purchase of paid access and sees the result.
 * onCreate reads the trial, plan and today's discount SKU from Shared, fills the text views, wires
 * both purchase buttons to the inherited upgradeToPro, and starts billing setup last.
 * updateViewOnBillingStateChange toggles the spinner, buttons and error text. It compares the
 * current plan with the one captured at creation, and on a change shows success, queues a redirect
 * to IdentityActivity and queues the upgraded data for sync. The pending redirect lives in a
 * Handler that onPause cancels.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends BillingBaseActivity {
    TextView tvUpgradeDescription, tvTrialDaysRemaining, tvUpgradeSuccess, tvContinueUpgradeSuccess, tvBillingError, tvContinueBillingError, tvDiscount, tvDiscountContinue, tvAllOptions, tvContinueAllOptions;
    Button upgradeButton, continueUpgradeButton;
    ScrollView defaultScrollView, convinceScrollView;
    ProgressBar progressBar;
    /**
     * Becomes true once the continue button is used and is never reset, so from then on billing
     * errors also appear in the continue view's error text.
     */
    boolean continueUpgradeButtonClicked = false;
    Context context;
    /**
     * Plan and upgrade time captured once in onCreate; updateViewOnBillingStateChange compares the
     * stored values against this pair to tell whether an upgrade happened.
     */
    int currentPlan;
    String currentUpgradedTime;
    Shared shared;
    /**
     * Null until checkIfUpgraded schedules the redirect, and null again after releaseHandlerIfAny
     * runs.
     */
    Handler handler;
    /**
     * Milliseconds passed to postDelayed, so the success text stays visible for two seconds before
     * the redirect.
     */
    final int REDIRECT_TO_IDENTITY_DELAY = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        context = this;
        shared = new Shared(context);
        currentPlan = shared.getUpgradedPlan();
        currentUpgradedTime = shared.getUpgradedTime();
        defaultScrollView = (ScrollView) findViewById(R.id.default_scroll_view);
        convinceScrollView = (ScrollView) findViewById(R.id.convince_scroll_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        tvUpgradeDescription = (TextView) findViewById(R.id.upgrade_description);
        tvTrialDaysRemaining = (TextView) findViewById(R.id.trial_days_remaining);
        upgradeButton = (Button) findViewById(R.id.bt_upgrade);
        continueUpgradeButton = (Button) findViewById(R.id.bt_continue_upgrade);
        tvDiscount = (TextView) findViewById(R.id.tv_discount);
        tvDiscountContinue = (TextView) findViewById(R.id.tv_discount_continue);
        tvAllOptions = (TextView) findViewById(R.id.tv_all_options);
        tvContinueAllOptions = (TextView) findViewById(R.id.tv_continue_all_options);
        tvUpgradeSuccess = (TextView) findViewById(R.id.upgrade_success);
        tvContinueUpgradeSuccess = (TextView) findViewById(R.id.continue_upgrade_success);
        tvBillingError = (TextView) findViewById(R.id.billing_error);
        tvContinueBillingError = (TextView) findViewById(R.id.continue_billing_error);

        // Bottom navigation is shown only to users who have neither lifetime nor period access.
        if (!shared.isLifetimeAccess() && !shared.isPeriodAccess()) {
            setupNavigation();
        }
        setProgressBarColor(Color.WHITE);

        // -10 is the trial plan
        if (currentPlan == -10) {
            int trialNumDaysRemaining = shared.getTrialNumDaysRemaining();

            // A positive remaining count picks the trial text and anything else the expired text;
            // both are filled with the total trial length, not the remaining days.
            if (trialNumDaysRemaining > 0) {
                tvUpgradeDescription.setText(String.format(getResources().getString(R.string.pricing_description_trial), shared.getTrialNumDays()));
            } else {
                tvUpgradeDescription.setText(String.format(getResources().getString(R.string.pricing_description_trial_expired), shared.getTrialNumDays()));
            }
            // With 5 days left the count is shown, with 1 the "today" text is shown, and with 0 or
            // fewer the view keeps its layout visibility.
            if (trialNumDaysRemaining > 1) {
                tvTrialDaysRemaining.setVisibility(View.VISIBLE);
                tvTrialDaysRemaining.setText(String.format(getResources().getString(R.string.num_days_of_trial_left), trialNumDaysRemaining));
            } else if (trialNumDaysRemaining == 1) {
                tvTrialDaysRemaining.setVisibility(View.VISIBLE);
                tvTrialDaysRemaining.setText(R.string.one_day_trial_left_today);
            }
        }
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeToPro();
            }
        });
        continueUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before starting the purchase so that a failure reported for this attempt
                // also reaches tvContinueBillingError.
                continueUpgradeButtonClicked = true;
                upgradeToPro();
            }
        });
        // Maps today's SKU to the discount shown: pro_25 is 75% off with three hearts, pro_50 is
        // 50% with two, and pro_75 is 25% with one. Any other SKU leaves discountPercent at 0, so
        // no discount text appears.
        String todaySkuPro = Shared.todaySkuPro;
        int discountPercent = 0;
        String emoji = "";
        switch (todaySkuPro)  {
            case "pro_25":
                discountPercent = 75;
                emoji = "\u2764\u2764\u2764";
                break;
            case "pro_50":
                discountPercent = 50;
                emoji = "\u2764\u2764";
                break;
            case "pro_75":
                discountPercent = 25;
                emoji = "\u2764";
                break;
        }
        if (discountPercent > 0) {
            // The same text, formatted with the device locale, goes to both the default and the
            // continue discount views.
            String tvDiscountText = String.format(Locale.getDefault(), getResources().getString(R.string.emoji_percent_discount), emoji, discountPercent);
            tvDiscount.setText(tvDiscountText);
            tvDiscount.setVisibility(View.VISIBLE);
            tvDiscountContinue.setText(tvDiscountText);
            tvDiscountContinue.setVisibility(View.VISIBLE);
        }
        tvAllOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UpgradeOptionsActivity.class);
                startActivity(intent);
            }
        });
        tvContinueAllOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UpgradeOptionsActivity.class);
                startActivity(intent);
            }
        });
        // Billing setup starts only after every view and listener is bound, because
        // updateViewOnBillingStateChange dereferences these fields.
        super.startIabSetup();
    }

    @SuppressWarnings("deprecation")
    private void setProgressBarColor(int color) {
        // On Lollipop and later a tint list colours the spinner. Older versions mutate the
        // drawable first so the colour filter does not change other progress bars sharing the same
        // drawable state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        else {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
            progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(progressDrawable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending redirect so that IdentityActivity is not started after the user has
        // left this screen.
        releaseHandlerIfAny();
    }

    private void setupNavigation() {
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setVisibility(View.VISIBLE);
        // Marks the identity item as selected, and its icon is swapped below for the upgrade
        // drawable. The swap relies on child 0 of the navigation view being the menu view.
        navigation.setSelectedItemId(R.id.action_identity);
        navigation.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener(context));
        Util.setBottomNavigationIconSpecialVisibility(context, shared, navigation);
        Util.setBottomNavigationIconSize(context, navigation);
        ((BottomNavigationItemView) ((BottomNavigationMenuView) navigation.getChildAt(0)).findViewById(R.id.action_identity))
                .setIcon(getResources().getDrawable(R.drawable.ic_upgrade));
    }

    private void releaseHandlerIfAny() {
        if (handler != null) {
            // A null token removes every pending callback and message. Nulling the field
            // afterwards lets later calls see that nothing is scheduled.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void checkIfUpgraded() {
        // When either access flag is set, the purchase button is replaced by the success text and
        // the redirect is posted after REDIRECT_TO_IDENTITY_DELAY.
        if (shared.isLifetimeAccess() || shared.isPeriodAccess()) {
            upgradeButton.setVisibility(View.GONE);
            tvUpgradeSuccess.setVisibility(View.VISIBLE);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, IdentityActivity.class);
                    startActivity(intent);
                }
            }, REDIRECT_TO_IDENTITY_DELAY);
        }
    }

    private void saveUpgradedPlanToSync() {
        // Builds {"upgraded": {"plan", "billing_payload", "upgraded_time"}} from the stored values
        // and hands it to addSyncChanges. A JSONException is shown to the user as a toast instead
        // of propagating.
        if (shared.isLifetimeAccess() || shared.isPeriodAccess()) {
            int upgradedPlan = shared.getUpgradedPlan();
            String upgradedBillingPayload = shared.getUpgradedBillingPayload();
            String upgradedTime = shared.getUpgradedTime();
            Log.wtf("upgraded_plan", upgradedPlan + " | " + upgradedBillingPayload);
            try {
                // put current upgraded data to sync
                JSONObject objUpgraded = new JSONObject();
                objUpgraded.put("plan", upgradedPlan);
                objUpgraded.put("billing_payload", upgradedBillingPayload);
                objUpgraded.put("upgraded_time", upgradedTime);
                JSONObject syncChanges = new JSONObject();
                syncChanges.put("upgraded", objUpgraded);
                shared.addSyncChanges(syncChanges);
            } catch(JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void updateViewOnBillingStateChange(boolean inProgress, String cause) {
        super.updateViewOnBillingStateChange(inProgress, cause);

        // While billing is in progress both purchase buttons are disabled so a second purchase
        // cannot start; they are enabled again once it finishes.
        if (inProgress) {
            progressBar.setVisibility(View.VISIBLE);
            upgradeButton.setEnabled(false);
            continueUpgradeButton.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            upgradeButton.setEnabled(true);
            continueUpgradeButton.setEnabled(true);
        }
        // An empty cause hides both error views. A non-empty cause always shows in the default
        // view, but in the continue view only after the continue button was clicked.
        if (cause.isEmpty()) {
            tvBillingError.setVisibility(View.GONE);
            tvContinueBillingError.setVisibility(View.GONE);
        } else {
            tvBillingError.setVisibility(View.VISIBLE);
            tvBillingError.setText(cause);
            if (continueUpgradeButtonClicked) {
                tvContinueBillingError.setVisibility(View.VISIBLE);
                tvContinueBillingError.setText(cause);
            }
        }
        // A result other than "current plan" for the snapshot taken in onCreate is treated as a
        // completed upgrade.
        if (!shared.checkIsCurrentPlan(currentPlan, currentUpgradedTime)) {
            // if upgraded happened, display upgrade success and save current upgraded data to sync
            checkIfUpgraded();
            saveUpgradedPlanToSync();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
