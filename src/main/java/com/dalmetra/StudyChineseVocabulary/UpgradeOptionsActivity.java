/*
 * Shows the paid plan choices and starts a purchase when a plan row is tapped, through methods
 * inherited from BillingBaseActivity. If the network is up, it fetches localized prices and an
 * optional promotion banner from a remote pricing API. The plan and upgrade time saved in Shared
 * are copied when the activity is created. Each billing state callback compares them with Shared
 * to detect that the plan changed. Changes to sync are gathered in one JSON object and handed to
 * Shared when the activity is destroyed. A confirmed plan change ends in a dialog whose closing
 * opens IdentityActivity and finishes this screen.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeOptionsActivity extends BillingBaseActivity {
    Context context;
    Shared shared;
    /**
     * Plan value read at creation; checkIsCurrentPlan compares it with the stored state to tell
     * whether a purchase or plan switch happened since the screen opened.
     */
    int currentPlan;
    /**
     * Upgrade timestamp read at creation, compared together with currentPlan so a new purchase of
     * the same plan still counts as a change.
     */
    String currentUpgradedTime;
    /**
     * Collects pending changes under the keys "upgraded" and "setting"; put replaces an existing
     * key, so only the latest value of each survives until onDestroy passes the object to Shared.
     */
    JSONObject syncChanges;

    LinearLayout layoutPro, layoutYearly, layoutHalfYearly, layoutQuarterly, layoutMonthly;
    LinearLayout layoutMinimum;
    /**
     * Filled from the pricing response in the fixed order pro, yearly, half-yearly, quarterly,
     * monthly; a discount view is only made visible when its plan has a non-empty discount.
     */
    TextView tvProPrice, tvProDiscount, tvYearlyPrice, tvYearlyDiscount,
            tvHalfYearlyPrice, tvHalfYearlyDiscount, tvQuarterlyPrice,
            tvQuarterlyDiscount, tvMonthlyPrice, tvMonthlyDiscount;
    /**
     * Its top margin is set to the banner height once a promotion banner loads, so the plan list
     * starts below the banner.
     */
    LinearLayout mainContainer;
    TextView tvMyAccount;
    TextView tvAllOptions;
    TextView tvPromotionTitle, tvPromotionDescription;
    ImageView imgBanner;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_options);

        context = this;
        // Every plan read and write on this screen goes through this Shared instance.
        shared = new Shared(context);
        currentPlan = shared.getUpgradedPlan();
        currentUpgradedTime = shared.getUpgradedTime();
        syncChanges = new JSONObject();

        progressBar = findViewById(R.id.progress_bar);

        imgBanner = findViewById(R.id.img_banner);
        mainContainer = findViewById(R.id.main_container);

        tvMyAccount = findViewById(R.id.tv_my_account);
        layoutPro = findViewById(R.id.layout_pro);
        layoutYearly = findViewById(R.id.layout_yearly);
        layoutHalfYearly = findViewById(R.id.layout_half_yearly);
        layoutQuarterly = findViewById(R.id.layout_quarterly);
        layoutMonthly = findViewById(R.id.layout_monthly);
        layoutMinimum = findViewById(R.id.layout_minimum);
        tvAllOptions = findViewById(R.id.tv_all_options);

        tvPromotionTitle = findViewById(R.id.promotion_title);
        tvPromotionDescription = findViewById(R.id.promotion_description);

        tvProPrice = findViewById(R.id.plan_pro_price);
        tvProDiscount = findViewById(R.id.plan_pro_discount);
        tvYearlyPrice = findViewById(R.id.plan_yearly_price);
        tvYearlyDiscount = findViewById(R.id.plan_yearly_discount);
        tvHalfYearlyPrice = findViewById(R.id.plan_half_yearly_price);
        tvHalfYearlyDiscount = findViewById(R.id.plan_half_yearly_discount);
        tvQuarterlyPrice = findViewById(R.id.plan_quarterly_price);
        tvQuarterlyDiscount = findViewById(R.id.plan_quarterly_discount);
        tvMonthlyPrice = findViewById(R.id.plan_monthly_price);
        tvMonthlyDiscount = findViewById(R.id.plan_monthly_discount);

        // Opens the account screen without finishing this one, so Back returns to the plan list.
        tvMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, IdentityActivity.class);
                startActivity(intent);
            }
        });
        // Each plan row starts its purchase through an inherited method; the outcome comes back
        // through updateViewOnBillingStateChange.
        layoutPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToPro();
            }
        });
        layoutYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToYearly();
            }
        });
        layoutHalfYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToHalfYearly();
            }
        });
        layoutQuarterly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToQuarterly();
            }
        });
        layoutMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToMonthly();
            }
        });
        // The minimum plan takes effect only after the user confirms; only the OK button calls
        // useMinimumPlan.
        layoutMinimum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.plan_minimum_confirm);
                builder.setMessage(R.string.plan_minimum_details);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        useMinimumPlan();
                    }
                });
                // Cancel needs no action because AlertDialog dismisses itself after a button
                // click.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });

                final AlertDialog dialog = builder.create();
                // Button colors are set in the show listener because AlertDialog creates its
                // buttons only when the dialog is shown, so getButton has nothing to return before
                // that.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        posBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
                        negBtn.setTextColor(getResources().getColor(R.color.colorNegative));
                    }
                });
                dialog.show();
            }
        });

        // -5 is the minimum plan
        if (shared.getUpgradedPlan() == -5)
            layoutMinimum.setVisibility(View.GONE);

        // Without a network connection no request is made, and the price views keep the text they
        // already have.
        if (Util.getIsNetworkAvailable(context))
            requestPricing();

        // Billing setup starts last, because billing state callbacks use progressBar and shared,
        // which are assigned above.
        super.startIabSetup();
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy; if no plan or setting changed, an empty JSON object is passed.
        shared.addSyncChanges(syncChanges);

        super.onDestroy();
    }

    /**
     * Order matters: saveUpgradedPlanToSync and saveDailyNumWordsToSync read their values back
     * from Shared, so each setter must run before its sync call. The billing payload is cleared
     * because no purchase backs this plan.
     */
    private void useMinimumPlan() {
        // The timestamp uses the device's default locale, so its digits follow that locale.
        String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date());
        shared.setUpgradedTime(now);
        shared.setUpgradedPlan(-5);
        shared.setUpgradedBillingPayload("");
        saveUpgradedPlanToSync();
        shared.setDailyNumWords(4);
        saveDailyNumWordsToSync();
        // Shows the result dialog only if Shared now reports lifetime or period access for plan
        // -5; otherwise the screen stays as it is.
        checkIfUpgraded();
    }

    private void requestPricing() {
        // The language and country codes are appended to the query string as they are, without URL
        // encoding.
        final String url = "https://api.learning-app.example/api/pricing/vocabulary-app/" +
                "?lang=" + shared.getNativeLanguageCode() +
                "&country=" + shared.getCountryCode();

        // A null body is passed because this is a GET request.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errCode, errMsg;
                        JSONObject data;
                        try {
                            // getString and getJSONObject throw JSONException when a key is
                            // missing, so a reply without err_code, err_msg or data ends in the
                            // catch block's toast.
                            errCode = response.getString("err_code");
                            errMsg = response.getString("err_msg");
                            data = response.getJSONObject("data");

                            Log.wtf("pricing_api err", errMsg);
                            Log.wtf("pricing_api data", data.toString());

                            // Only an empty err_code counts as success; any other value stops here
                            // before any view changes.
                            if (!errCode.isEmpty())
                                return;

                            // The "pap" object is required once err_code is empty, while its
                            // "pricing" and "promotion" members are each optional.
                            JSONObject pap = data.getJSONObject("pap");

                            if (pap.has("pricing")) {
                                JSONObject pricing = pap.getJSONObject("pricing");
                                // The three arrays are parallel by index; for example, i = 2 reads
                                // pricing.halfYearly and writes tvHalfYearlyPrice and
                                // tvHalfYearlyDiscount.
                                String[] planNames = {"pro", "yearly", "halfYearly", "quarterly", "monthly"};
                                TextView[] priceElements = new TextView[] {
                                        tvProPrice, tvYearlyPrice, tvHalfYearlyPrice,
                                        tvQuarterlyPrice, tvMonthlyPrice
                                };
                                TextView[] discountElements = new TextView[] {
                                        tvProDiscount, tvYearlyDiscount, tvHalfYearlyDiscount,
                                        tvQuarterlyDiscount, tvMonthlyDiscount
                                };
                                for (int i = 0; i < planNames.length; i++) {
                                    // If a plan key is missing, the exception stops the loop
                                    // partway: earlier plans already show new prices and later
                                    // ones keep their old text.
                                    JSONObject planPricing = pricing.getJSONObject(planNames[i]);
                                    String selling = planPricing.getString("selling");
                                    String discount = planPricing.getString("discount");
                                    priceElements[i].setText(selling);
                                    // An empty discount leaves the view's visibility unchanged, so
                                    // this loop never hides a discount view.
                                    if (!discount.isEmpty()) {
                                        discountElements[i].setVisibility(View.VISIBLE);
                                        discountElements[i].setText(discount);
                                    }
                                }
                            }

                            if (pap.has("promotion")) {
                                JSONObject promotion = pap.getJSONObject("promotion");

                                String titleHtml = promotion.getString("titleHtml");
                                String descriptionHtml = promotion.getString("descriptionHtml");
                                String bannerImageSrc = promotion.getString("bannerImageSrc");

                                // A promotion replaces the generic options heading with its own
                                // HTML title, which is always shown; the description and banner
                                // appear only when non-empty.
                                tvAllOptions.setVisibility(View.GONE);
                                tvPromotionTitle.setVisibility(View.VISIBLE);
                                Util.setHtml(tvPromotionTitle, titleHtml);

                                if (!descriptionHtml.isEmpty()) {
                                    tvPromotionDescription.setVisibility(View.VISIBLE);
                                    Util.setHtml(tvPromotionDescription, descriptionHtml);
                                }

                                if (!bannerImageSrc.isEmpty()) {
                                    imgBanner.setVisibility(View.VISIBLE);

                                    // Glide loads the banner asynchronously; the listener only
                                    // adds the margin adjustment and leaves display to Glide.
                                    Glide.with(context)
                                            .load(bannerImageSrc)
                                            .listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed (
                                                        GlideException e,
                                                        Object model, Target<Drawable> target,
                                                        boolean isFirstResource
                                                ) {
                                                    // Returning false lets Glide continue with its
                                                    // normal failure handling on the target.
                                                    return false;
                                                }
                                                // Returning false below lets Glide set the drawable
                                                // into imgBanner as usual.
                                                @Override
                                                public boolean onResourceReady (
                                                        Drawable resource, Object model,
                                                        Target<Drawable> target,
                                                        DataSource dataSource,
                                                        boolean isFirstResource
                                                ) {
                                                    // Push the content below the banner once it has been laid out
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.wtf("banner_height", "" + imgBanner.getHeight());
                                                            // The cast requires mainContainer's parent to be a
                                                            // LinearLayout; the margin uses whatever height
                                                            // imgBanner reports 200 ms after the image is ready.
                                                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                                                                    mainContainer.getLayoutParams();
                                                            lp.setMargins(0, imgBanner.getHeight(), 0, 0);
                                                            mainContainer.setLayoutParams(lp);
                                                        }
                                                    }, 200);
                                                    return false;
                                                }
                                            })
                                            .into(imgBanner);

                                    // Full screen is requested only when a banner is shown, in the
                                    // same step as making it visible.
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete pricing JSON is reported in a long toast
                            // with the parser's message.
                            e.printStackTrace();
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley sends network and HTTP failures here; the screen stays usable
                        // with its current prices.
                        error.printStackTrace();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        );

        // Volley's default delivery returns the response on the main thread, so the listeners
        // above can update views directly.
        RequestSingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Called by the billing base class whenever its state changes. errMsg must be non-null, since
     * isEmpty is called on it. After updating the progress bar and any error alert, it checks
     * whether the stored plan differs from the values read at creation. If so, it records the plan
     * for sync and may show the result dialog.
     */
    @Override
    protected void updateViewOnBillingStateChange(boolean isBusy, String errMsg) {
        super.updateViewOnBillingStateChange(isBusy, errMsg);

        if (isBusy) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        if (!errMsg.isEmpty()) {
            Util.alert(
                    context,
                    getResources().getString(R.string.upgrade_failed),
                    errMsg
            );
        }

        Log.wtf("upgrade_options", "checking is current plan");

        if (!shared.checkIsCurrentPlan(currentPlan, currentUpgradedTime)) {
            Log.wtf("upgrade_options", "checking is current plan: false");
            saveUpgradedPlanToSync();
            checkIfUpgraded();
        }
    }

    private void checkIfUpgraded() {
        // Without lifetime or period access there is nothing to announce, so no dialog appears.
        if (!shared.isLifetimeAccess() && !shared.isPeriodAccess())
            return;

        int upgradedPlan = shared.getUpgradedPlan();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Plan -5 is a switch to the minimum plan rather than a purchase, so it gets the "changed"
        // title.
        builder.setTitle(upgradedPlan == -5 ?
                R.string.successfully_changed :
                R.string.successfully_upgraded
        );
        builder.setMessage(String.format(
                getResources().getString(R.string.now_you_are_using_xxx_version),
                shared.getPlanLabel(upgradedPlan)
        ));
        // OK, cancel and dismiss all lead to redirectToIdentity, so every way of closing the
        // dialog leaves this screen.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redirectToIdentity();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                redirectToIdentity();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                redirectToIdentity();
            }
        });
        dialog.show();
    }

    private void redirectToIdentity() {
        Intent intent = new Intent(context, IdentityActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so Back from the account screen does not return to the
        // plan list.
        finish();
    }

    private void saveUpgradedPlanToSync() {
        int plan = shared.getUpgradedPlan();
        String billingPayload = shared.getUpgradedBillingPayload();
        String upgradedTime = shared.getUpgradedTime();

        // The plan and payload are logged before the access check, so they appear in the log even
        // when nothing is recorded.
        Log.wtf("upgraded_plan", plan + " | " + billingPayload);

        // Sync data is recorded only when Shared reports lifetime or period access; otherwise
        // syncChanges is left unchanged.
        if (!shared.isLifetimeAccess() && !shared.isPeriodAccess())
            return;

        try {
            JSONObject upgraded = new JSONObject();
            upgraded.put("plan", plan);
            upgraded.put("billing_payload", billingPayload);
            upgraded.put("upgraded_time", upgradedTime);
            // A later call replaces the "upgraded" entry, so only the most recent plan state is
            // synced.
            syncChanges.put("upgraded", upgraded);
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void saveDailyNumWordsToSync() {
        try {
            JSONObject setting = new JSONObject();
            // The value is read from Shared when this runs, so it must follow setDailyNumWords;
            // useMinimumPlan sets it to 4 first.
            setting.put("daily_num_words", shared.getDailyNumWords());
            syncChanges.put("setting", setting);
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
