/*
 * Lets the user choose how many new words to learn each day (4, 8, 12 or 16) and shows which plan
 * that count belongs to. Apply is allowed only when the count fits the stored upgraded plan;
 * otherwise an upgrade button appears instead. Every radio change rewrites dailyNumWords and then
 * redraws the buttons and the description. Apply saves the count, queues it for sync, and opens
 * the next screen named in the extras, moving each chained target forward by one slot. Billing
 * state callbacks from the base class lock the controls, show errors and queue the plan for sync.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDailyNumWordsActivity extends BillingBaseActivity {

    /**
     * When positive, Cancel is relabeled and step+1 is passed to the next screen; zero leaves both
     * unchanged.
     */
    private int step = 0;
    /**
     * Stays null when the "nextActivity" extra is missing or not one of the four known names, and
     * then neither button navigates.
     */
    private Class nextActivityClass = null;
    /**
     * Passed on as the next screen's "nextActivity" and "nextActivity2", so the chain moves
     * forward by one level on each hop.
     */
    private String nextActivity2 = null;
    private String nextActivity3 = null;

    private Context context;
    private Shared shared;

    /**
     * Zero means nothing is chosen yet; after a radio change it is always 4, 8, 12 or 16.
     */
    private int dailyNumWords;

    private RadioGroup radioGroup;
    private LinearLayout optionLayout;
    private TextView tvOptionTitle;
    private TextView tvOptionPlan;
    private LinearLayout layoutOptionDetails;
    private Button cancelButton;
    private Button applyButton;
    private Button upgradeButton;

    private TextView tvBillingError;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_daily_num_words);

        context = this;

        shared = new Shared(context);
        dailyNumWords = shared.getDailyNumWords();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String nextActivity = extras.getString("nextActivity");

            if (nextActivity != null) {
                switch (nextActivity) {
                    case "Main":
                        nextActivityClass = MainActivity.class;
                        break;
                    case "Settings":
                        nextActivityClass = SettingsActivity.class;
                        break;
                    case "SelectTopics":
                        nextActivityClass = SelectTopicsActivity.class;
                        break;
                    case "Intro":
                        nextActivityClass = IntroActivity.class;
                        break;
                }
            }

            // The "defaultValue" extra overrides the stored count, and the stored count stays when
            // the key is absent.
            dailyNumWords = extras.getInt("defaultValue", dailyNumWords);

            step = extras.getInt("step", step);
            nextActivity2 = extras.getString("nextActivity2");
            nextActivity3 = extras.getString("nextActivity3");
        }

        cancelButton = (Button) findViewById(R.id.bt_cancel);
        applyButton = (Button) findViewById(R.id.bt_apply);
        upgradeButton = (Button) findViewById(R.id.bt_upgrade);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        optionLayout = (LinearLayout) findViewById(R.id.option_layout);
        tvOptionTitle = (TextView) findViewById(R.id.option_title);
        tvOptionPlan = (TextView) findViewById(R.id.option_plan);
        layoutOptionDetails = (LinearLayout) findViewById(R.id.layout_option_details);
        tvBillingError = (TextView) findViewById(R.id.billing_error);

        if(step > 0) {
            cancelButton.setText(getResources().getString(R.string.action_ignore));
        }

        // With no count chosen, the user cannot leave or apply until a radio is checked; the radio
        // listener re-enables Apply through checkIfUpgraded.
        if(dailyNumWords == 0){
            cancelButton.setVisibility(View.GONE);
            applyButton.setEnabled(false);
        }

        // The buttons are added in order 4, 8, 12, 16 (i=0 gives 4, i=3 gives 16); the listener
        // maps a child index back with the same (index+1)*4 formula, so the two must stay in step.
        for(int i=0; i<4; i++) {
            int num = (i+1)*4;
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(String.format(Locale.getDefault(), getResources().getString(R.string.num_words), num));

            radioGroup.addView(radioButton);

            // A stored count that is not a multiple of 4 in range, such as 10, leaves no button
            // checked.
            if(dailyNumWords == num)
                radioButton.setChecked(true);
        }

        checkIfUpgraded();
        updateOptionDescription();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener receives the checked id, not a position, so the button is looked up
                // and its index in the group is used; this relies on the group holding only these
                // four buttons in the order they were added.
                RadioButton radioButton = (RadioButton) findViewById(i);
                int index = radioGroup.indexOfChild(radioButton);

                // For example, index 2 gives 12.
                dailyNumWords = (index+1) * 4;

                updateOptionDescription();
                // Clears any billing error from an earlier choice, since the upgrade target may
                // now differ.
                tvBillingError.setVisibility(View.GONE);

                checkIfUpgraded();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nextActivityClass != null) {
                    Intent intent = new Intent(context, nextActivityClass);

                    // The next screen receives the advanced step only when this screen is part of
                    // a step chain.
                    if(step > 0)
                        intent.putExtra("step", step+1);

                    // A target more than two levels ahead is not forwarded.
                    if(nextActivity2 != null)
                        intent.putExtra("nextActivity", nextActivity2);

                    if(nextActivity3 != null)
                        intent.putExtra("nextActivity2", nextActivity3);

                    startActivity(intent);
                }
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dailyNumWords > 0) {
                    // Must come before saveDailyNumWordsToSync, which reads the count back from
                    // Shared rather than from the field.
                    shared.setDailyNumWords(dailyNumWords);

                    saveDailyNumWordsToSync();

                    if (nextActivityClass != null) {
                        Intent intent = new Intent(context, nextActivityClass);

                        if (step > 0)
                            intent.putExtra("step", step+1);

                        if (nextActivity2 != null)
                            intent.putExtra("nextActivity", nextActivity2);

                        if (nextActivity3 != null)
                            intent.putExtra("nextActivity2", nextActivity3);

                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(context, "Please select number of new words to learn daily", Toast.LENGTH_SHORT).show();
                }
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only 16 is above 12, so 16 leads to the ultimate purchase and 4 to 12 lead to
                // premium; the button is visible only when the count exceeds the plan's limit.
                if(dailyNumWords > 12) {
                    upgradeToUltimate();
                } else {
                    upgradeToPremium();
                }
            }
        });

        // start iab setup
        super.startIabSetup();
    }

    /**
     * Maps the stored plan to a daily limit and toggles Upgrade and Apply. For example, plan 10
     * gives a limit of 12, so choosing 16 shows Upgrade and disables Apply. Returns early on zero
     * so the no-selection state from onCreate is kept.
     */
    private void checkIfUpgraded() {
        if(dailyNumWords == 0)
            return;

        // Check if upgraded
        int maxDailyWords;
        int upgradedPlan = shared.getUpgradedPlan();
        if (upgradedPlan == 20) {
            maxDailyWords = 16;
        } else if (upgradedPlan == 10) {
            maxDailyWords = 12;
        } else {
            // Any plan value other than 20 or 10, including 0, gets the limit of 8.
            maxDailyWords = 8;
        }

        if(dailyNumWords > maxDailyWords) {
            // upgrade required
            upgradeButton.setVisibility(View.VISIBLE);
            applyButton.setEnabled(false);
        } else {
            upgradeButton.setVisibility(View.GONE);
            applyButton.setEnabled(true);
        }
    }

    /**
     * Queues the stored plan, billing payload and upgrade time under "upgraded" for sync; plan
     * values 0 and -10 are skipped. A JSON error is shown as a toast and nothing is queued.
     */
    private void saveUpgradedPlanToSync() {
        int upgradedPlan = shared.getUpgradedPlan();
        String upgradedBillingPayload = shared.getUpgradedBillingPayload();
        String upgradedTime = shared.getUpgradedTime();

        if(upgradedPlan != 0 && upgradedPlan != -10) {
            try {
                JSONObject item = new JSONObject();
                item.put("plan", upgradedPlan);
                item.put("billing_payload", upgradedBillingPayload);
                item.put("upgraded_time", upgradedTime);

                JSONObject changes = new JSONObject();
                changes.put("upgraded", item);

                // Save changes
                shared.addSyncChanges(changes);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Queues the stored daily count under "setting"; a JSON error is shown as a toast and nothing
     * is queued.
     */
    private void saveDailyNumWordsToSync() {
        try {
            JSONObject item = new JSONObject();
            item.put("daily_num_words", shared.getDailyNumWords());

            JSONObject changes = new JSONObject();
            changes.put("setting", item);

            // Save changes
            shared.addSyncChanges(changes);
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the title, a plan label with its colour, and a check-marked list of benefits for the
     * current count. Any count other than 4, 8, 12 or 16, including zero, blanks the title, which
     * hides the whole option block.
     */
    private void updateOptionDescription() {
        String optionTitle = String.format(Locale.getDefault(), getResources().getString(R.string.title_num_words_per_day), dailyNumWords);
        String optionPlan = "";
        int optionPlanTextResId = R.color.planFree;

        // Monthly total shown to the user, e.g. 12 per day gives 360.
        int need_to_practice = dailyNumWords * 30;

        ArrayList<String> options = new ArrayList<>();
        switch (dailyNumWords){
            case 4:
            case 8:
                optionPlan = "FREE";

                options.add(String.format(Locale.getDefault(), getResources().getString(R.string.memorize_num_words_every_month), need_to_practice));

                break;
            case 12:
                optionPlan = "PREMIUM";
                optionPlanTextResId = R.color.planPremium;

                options.add(String.format(Locale.getDefault(), getResources().getString(R.string.memorize_num_words_every_month), need_to_practice));
                options.add(getResources().getString(R.string.no_advertising));

                break;
            case 16:
                optionPlan = "ULTIMATE";
                optionPlanTextResId = R.color.planUltimate;

                options.add(String.format(Locale.getDefault(), getResources().getString(R.string.memorize_num_words_every_month), need_to_practice));
                options.add(getResources().getString(R.string.no_advertising));

                break;
            default:
                optionTitle = "";
                break;
        }

        optionLayout.setVisibility(optionTitle.isEmpty() ? View.GONE : View.VISIBLE);

        tvOptionTitle.setText(optionTitle);
        tvOptionPlan.setText(optionPlan);
        tvOptionPlan.setTextColor(getResources().getColor(optionPlanTextResId));

        // The method runs on every selection and billing change, so old rows are removed before
        // new ones are added.
        layoutOptionDetails.removeAllViews();

        for(String o : options) {
            TextView tvDescription = new TextView(context);
            tvDescription.setGravity(Gravity.CENTER_VERTICAL);
            tvDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);
            tvDescription.setCompoundDrawablePadding(Util.dpToPx(context, 5));
            tvDescription.setPadding(0, Util.dpToPx(context, 3), 0, Util.dpToPx(context, 3));
            tvDescription.setText(o);
            layoutOptionDetails.addView(tvDescription);
        }
    }

    /**
     * Runs when the base class reports a billing state change. With nothing chosen it returns
     * after the base call, so the zero-state buttons are left as they are.
     */
    @Override
    protected void updateViewOnBillingStateChange(boolean iabInProgress, String iabError) {
        super.updateViewOnBillingStateChange(iabInProgress, iabError);

        if(dailyNumWords == 0)
            return;

        progressBar.setVisibility(iabInProgress?View.VISIBLE:View.GONE);

        // checkIfUpgraded runs afterwards and sets Apply's enabled state again from the plan
        // limit.
        applyButton.setEnabled(!iabInProgress);
        cancelButton.setEnabled(!iabInProgress);
        upgradeButton.setEnabled(!iabInProgress);

        if(iabError.isEmpty()) {
            tvBillingError.setVisibility(View.GONE);
        } else {
            tvBillingError.setVisibility(View.VISIBLE);
            tvBillingError.setText(iabError);
        }

        checkIfUpgraded();

        // The plan may have changed during billing, so it is queued for sync on each state change.
        saveUpgradedPlanToSync();

        updateOptionDescription();
    }
}
