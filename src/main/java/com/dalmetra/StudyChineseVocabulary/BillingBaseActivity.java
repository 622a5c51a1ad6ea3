/*
 * Wraps the store's BillingService for activities. startIabSetup creates the service and must run
 * before any upgradeTo method, because purchase uses the field it sets. Each operation first
 * reports in progress through updateViewOnBillingStateChange, then reports again with the
 * service's error when its listener finishes. A successful purchase stores the plan, the payload
 * generated for it and the current time in Shared before the view is told. The base
 * updateViewOnBillingStateChange only logs the state.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import store.BillingService;

/**
 * Buys plans through the store's billing service and records a purchase through Shared.
 * Subclasses call startIabSetup once their views are bound and follow the billing state in
 * updateViewOnBillingStateChange, where a changed plan shows through Shared.checkIsCurrentPlan.
 */
public class BillingBaseActivity extends LocalizedBaseActivity {
    /**
     * Set by startIabSetup. Every purchase goes through this field, so setup has to come first.
     */
    private BillingService billingService;

    protected void startIabSetup() {
        billingService = new BillingService(this);
        updateViewOnBillingStateChange(true, "");
        billingService.startSetup(new BillingService.Listener() {
            @Override
            public void onFinished(boolean purchased, String error) {
                updateViewOnBillingStateChange(false, error);
            }
        });
    }

    void upgradeToPro() {
        // The pro SKU is read from Shared.todaySkuPro at the moment of the call; it is not a fixed
        // constant.
        purchase(Shared.todaySkuPro, Shared.PLAN_PRO);
    }

    void upgradeToYearly() {
        purchase(Shared.SKU_YEARLY, Shared.PLAN_YEARLY);
    }

    void upgradeToHalfYearly() {
        purchase(Shared.SKU_HALF_YEARLY, Shared.PLAN_HALF_YEARLY);
    }

    void upgradeToQuarterly() {
        purchase(Shared.SKU_QUARTERLY, Shared.PLAN_QUARTERLY);
    }

    void upgradeToMonthly() {
        purchase(Shared.SKU_MONTHLY, Shared.PLAN_MONTHLY);
    }

    void upgradeToPremium() {
        purchase(Shared.SKU_PREMIUM, Shared.PLAN_PREMIUM);
    }

    void upgradeToUltimate() {
        purchase(Shared.SKU_ULTIMATE, Shared.PLAN_ULTIMATE);
    }

    private void purchase(String sku, final int plan) {
        final Shared shared = new Shared(this);
        // Kept in a local so the exact string sent with the purchase can be stored once the
        // purchase succeeds.
        final String payload = shared.generateBillingPayload();
        updateViewOnBillingStateChange(true, "");
        billingService.purchase(this, sku, payload, new BillingService.Listener() {
            @Override
            public void onFinished(boolean purchased, String error) {
                // When purchased is false nothing is stored, and only the view update runs.
                if (purchased) {
                    shared.setUpgradedPlan(plan);
                    shared.setUpgradedBillingPayload(payload);
                    // Stored as text in Shared.DATETIME_FORMAT with the default locale, the same
                    // form Util.getNumDaysElapsed parses.
                    shared.setUpgradedTime(new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.getDefault()).format(new Date()));
                }
                updateViewOnBillingStateChange(false, error);
            }
        });
    }

    /**
     * Called when billing starts or stops working; error is "" when there is none.
     */
    protected void updateViewOnBillingStateChange(boolean inProgress, String error) {
        Log.d("billing_state", inProgress + " " + error);
    }
}
