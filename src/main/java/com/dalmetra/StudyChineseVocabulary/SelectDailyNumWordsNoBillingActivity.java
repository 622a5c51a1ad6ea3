/*
 * Offers the same 4, 8, 12 or 16 daily-word choice without any purchase flow. Counts above the
 * stored plan's limit are hidden for new users, and for other users they carry an appended upgrade
 * label. Apply opens UpgradeActivity when the choice is over the limit. Otherwise it saves the
 * count, queues a "setting" sync change and opens the next chained screen, forwarding step and
 * targets one slot on. isUpgradeRequired holds the limit rule used by both the Apply label and
 * Apply's action.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDailyNumWordsNoBillingActivity extends LocalizedBaseActivity {

    /**
     * When positive, Cancel shows the ignore text and step+1 is passed to the next screen.
     */
    private int step = 0;
    /**
     * Stays null for a missing or unknown "nextActivity" extra, and then neither button navigates.
     */
    private Class nextActivityClass = null;
    private String nextActivity2 = null;
    private String nextActivity3 = null;

    private Context context;
    private Shared shared;

    /**
     * Zero means nothing is chosen yet; a radio change sets it to 4, 8, 12 or 16.
     */
    private int dailyNumWords;

    private RadioGroup radioGroup;
    private LinearLayout optionLayout;
    private TextView tvOptionTitle;
    private LinearLayout layoutOptionDetails;
    private Button cancelButton;
    private Button applyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_daily_num_words_no_billing);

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

            dailyNumWords = extras.getInt("defaultValue", dailyNumWords);

            step = extras.getInt("step", step);
            nextActivity2 = extras.getString("nextActivity2");
            nextActivity3 = extras.getString("nextActivity3");
        }

        cancelButton = (Button) findViewById(R.id.bt_cancel);
        applyButton = (Button) findViewById(R.id.bt_apply);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        optionLayout = (LinearLayout) findViewById(R.id.option_layout);
        tvOptionTitle = (TextView) findViewById(R.id.option_title);
        layoutOptionDetails = (LinearLayout) findViewById(R.id.layout_option_details);

        if(step > 0) {
            cancelButton.setText(R.string.action_ignore);
        }

        // With no choice yet, Cancel is hidden and Apply disabled until the radio listener enables
        // it.
        if(dailyNumWords == 0){
            cancelButton.setVisibility(View.GONE);
            applyButton.setEnabled(false);
        }

        // Plan -5 allows only the first option (4) and plan -10 the first three (up to 12); any
        // other value limits nothing. The index tests i1>0 and i1>2 match the count tests >4 and
        // >12 in isUpgradeRequired.
        int upgradedPlan = shared.getUpgradedPlan();
        for(int i1=0; i1<4; i1++) {
            int num = (i1+1)*4;
            RadioButton radioButton = new RadioButton(context);
            // Buttons are added in order 4, 8, 12, 16, which the listener's (index+1)*4 depends
            // on.
            radioGroup.addView(radioButton);

            if(dailyNumWords == num) {
                radioButton.setChecked(true);
            }

            boolean isUpgradeRequired = false;
            if(upgradedPlan == -5) {
                if(i1 > 0) {
                    isUpgradeRequired = true;
                }
            } else if(upgradedPlan == -10) {
                if (i1 > 2) {
                    isUpgradeRequired = true;
                }
            }

            // For new users, options over the limit are hidden entirely.
            if(isUpgradeRequired && Shared.isNewUser) {
                radioButton.setVisibility(View.GONE);
            }

            String numWords = String.format(Locale.getDefault(), getResources().getString(R.string.num_words), num);

            // Other users see such options with an upgrade label appended as HTML markup, which is
            // why the text goes through Html.fromHtml.
            if(isUpgradeRequired && !Shared.isNewUser) {
                // make spanned string
                String spanString = " &nbsp;<font color='#00B7FF'><b><u>" + getResources().getString(R.string.action_upgrade) + "</u></b></font>";
                numWords += spanString;
            }

            // The flag-taking fromHtml exists from API 24 (N); older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                radioButton.setText(Html.fromHtml(numWords, Html.FROM_HTML_MODE_COMPACT));
            } else {
                radioButton.setText(Html.fromHtml(numWords));
            }
        }

        checkIfUpgraded();
        updateOptionDescription();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton = (RadioButton) findViewById(i);
                int index = radioGroup.indexOfChild(radioButton);

                dailyNumWords = (index+1) * 4;
                // Apply is enabled even when the choice is over the limit, because Apply then
                // opens the upgrade screen.
                applyButton.setEnabled(true);

                checkIfUpgraded();
                updateOptionDescription();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nextActivityClass != null) {
                    Intent intent = new Intent(context, nextActivityClass);

                    if(step > 0)
                        intent.putExtra("step", step+1);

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
                    // Over the limit, nothing is saved and UpgradeActivity is opened instead of
                    // the next screen.
                    if(isUpgradeRequired()) {
                        Intent intent = new Intent(context, UpgradeActivity.class);
                        startActivity(intent);
                    } else {
                        shared.setDailyNumWords(dailyNumWords);

                        try {
                            JSONObject item = new JSONObject();
                            // Reads the field directly, which was stored to Shared on the line
                            // above.
                            item.put("daily_num_words", dailyNumWords);

                            JSONObject changes = new JSONObject();
                            changes.put("setting", item);

                            // Save changes
                            shared.addSyncChanges(changes);
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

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
                    }
                } else {
                    Toast.makeText(context, "Please select number of new words to learn daily", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Apply reads "upgrade" when isUpgradeRequired is true, matching what Apply's click will do.
     */
    private void checkIfUpgraded() {
        if(isUpgradeRequired()) {
            applyButton.setText(R.string.action_upgrade);
        } else {
            applyButton.setText(R.string.action_apply);
        }
    }

    /**
     * Plan -5 requires an upgrade above 4 words and plan -10 above 12; for example, plan -10 with
     * 16 returns true. Any other plan value returns false.
     */
    private boolean isUpgradeRequired() {
        boolean isUpgradeRequired = false;

        int upgradedPlan = shared.getUpgradedPlan();
        if(upgradedPlan == -5) {
            if(dailyNumWords > 4) {
                isUpgradeRequired = true;
            }
        } else if(upgradedPlan == -10) {
            if (dailyNumWords > 12) {
                isUpgradeRequired = true;
            }
        }

        return isUpgradeRequired;
    }

    private void updateOptionDescription() {
        // Rows are cleared first, even when nothing is chosen, so repeated calls never stack
        // duplicates.
        layoutOptionDetails.removeAllViews();

        if(dailyNumWords == 0) {
            optionLayout.setVisibility(View.GONE);
            tvOptionTitle.setText("");
            return;
        }

        optionLayout.setVisibility(View.VISIBLE);
        String optionTitle = String.format(Locale.getDefault(), getResources().getString(R.string.title_num_words_per_day), dailyNumWords);
        tvOptionTitle.setText(optionTitle);

        int[] details = new int[] {
                R.string.each_word_is_practiced_again_and_again_at_the_appropriate_time,
                R.string.simple_exercises_for_quick_memorization,
                R.string.and_you_will_remember_them_forever
        };

        // Must have the same length and order as details, since both are indexed by i.
        int[] d_drawables = new int[] {
                R.drawable.ic_repeat,
                R.drawable.ic_thunderstorm,
                R.drawable.ic_check_circle
        };

        // Each detail string gets the drawable at the same index, with a 30dp left inset and 15dp
        // top and bottom padding.
        for(int i=0; i<details.length; i++) {
            TextView tvDetail = new TextView(context);
            tvDetail.setGravity(Gravity.CENTER_VERTICAL);
            tvDetail.setText(details[i]);
            tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            int padding_horizontal = Util.dpToPx(context, 30);
            int padding_vertical = Util.dpToPx(context, 15);
            tvDetail.setCompoundDrawablesWithIntrinsicBounds(d_drawables[i], 0, 0, 0);

            tvDetail.setCompoundDrawablePadding(Util.dpToPx(context, 20));
            tvDetail.setPadding(padding_horizontal, Util.dpToPx(context, 15), 0, padding_vertical);

            layoutOptionDetails.addView(tvDetail);
        }
    }
}
