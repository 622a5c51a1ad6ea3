/*
 * Lists vocabulary topics that have words translated into the user's native language, and saves
 * the ticked ones. ShowTopicsTask fills three parallel lists (ids, display names, word counts) in
 * the background. It then creates one checkbox per entry in the same order, so checkbox child i
 * refers to list index i. Topics with fewer than VISIBLE_TOPIC_MIN_SIZE words are hidden. On the
 * limited plan, visible topics ranked after the first six are pro-only: ticking one opens an
 * upgrade dialog, and closing that dialog unticks them again. Apply stores the ticked ids and
 * Cancel stores nothing; both forward to the screen named by the nextActivity extra, when one was
 * given.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectTopicsActivity extends LocalizedBaseActivity {

    private Context context;

    private Shared shared;
    private LinearLayout checkboxGroup;
    private ProgressBar progressBar;
    private Button applyButton;
    private Button cancelButton;
    private TextView tvDeselect;

    private SQLiteDatabase dataRdb;

    private int step = 0;
    private Class nextActivityClass = null;

    /**
     * Parallel lists filled by ShowTopicsTask; index i of each describes checkbox child i.
     */
    private ArrayList<Integer> topicIds = new ArrayList<>();
    private ArrayList<String>  topicNames = new ArrayList<>();
    private ArrayList<Integer> topicSizes = new ArrayList<>();

    /**
     * True while the "selected" filter is on; it decides which rule updateTopicsVisibility
     * applies.
     */
    private boolean showSelectedTopicsOnly = false;
    /**
     * Word count a topic needs in order to be shown. It is also the rank cutoff that
     * isProRequiredForTopic uses.
     */
    private final int VISIBLE_TOPIC_MIN_SIZE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topics);

        context = this;

        shared = new Shared(context);

        DataDbHelper dataDbHelper = new DataDbHelper(context);
        dataRdb = dataDbHelper.getReadableDatabase();

        checkboxGroup = findViewById(R.id.checkbox_group);
        progressBar = findViewById(R.id.progress_bar);
        applyButton = findViewById(R.id.bt_apply);
        cancelButton = findViewById(R.id.bt_cancel);
        tvDeselect = findViewById(R.id.tv_deselect_for_more_words);

        progressBar.setVisibility(View.VISIBLE);
        checkboxGroup.setVisibility(View.GONE);
        // Apply stays disabled until the checkboxes exist, because its handler reads them by index
        // into topicIds.
        applyButton.setEnabled(false);

        new ShowTopicsTask().execute();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String nextActivity = bundle.getString("nextActivity");
            if (nextActivity != null) {
                switch (nextActivity) {
                    case "Main":
                        nextActivityClass = MainActivity.class;
                        break;
                    case "SelectWords":
                        nextActivityClass = SelectWordsActivity.class;
                        break;
                    case "Settings":
                        nextActivityClass = SettingsActivity.class;
                        break;
                    case "Intro":
                        nextActivityClass = IntroActivity.class;
                        break;
                }
                // step is read only when a nextActivity extra is present.
                step = bundle.getInt("step", step);
            }
        }

        // Inside a setup sequence, cancel reads as "ignore" and the deselect hint is hidden.
        if (step > 0) {
            cancelButton.setText(getResources().getString(R.string.action_ignore));
            tvDeselect.setVisibility(View.GONE);
        }

        // Figure out what user version to show
        int version = shared.getUpgradedPlan();
        // Plans -10 and -5 also hide the hint; -5 is the value that isLimited treats as limited.
        if (version == -10 || version == -5) {
            tvDeselect.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves the saved topics untouched and passes step on as step + 1.
                if (nextActivityClass != null) {
                    Intent intent = new Intent(context, nextActivityClass);
                    if (step > 0) {
                        intent.putExtra("step", step + 1);
                    }
                    startActivity(intent);
                }
            }

        });

        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This local list shadows the field, so the field is reached through
                // SelectTopicsActivity.this. Hidden checkboxes still count if they are ticked.
                ArrayList<Integer> topicIds = new ArrayList<>();
                for (int i = 0; i < checkboxGroup.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) checkboxGroup.getChildAt(i);
                    if (cb.isChecked()) {
                        topicIds.add(SelectTopicsActivity.this.topicIds.get(i));
                    }
                }
                // The saved list replaces any earlier selection, and its ids follow topic sort
                // order.
                shared.setTopicIds(topicIds);

                // Proceed to next activity
                if (nextActivityClass != null) {
                    Intent intent = new Intent(context, nextActivityClass);
                    if (step > 0) {
                        intent.putExtra("step", step + 1);
                    }
                    startActivity(intent);
                }
            }

        });

        // Toggle (show, hide, or hide those with low words count)
        final Button showAllButton = findViewById(R.id.bt_show_all);
        final Button showSelectedButton = findViewById(R.id.bt_show_selected);

        // "Show all" is the initial filter, matching showSelectedTopicsOnly starting as false.
        showAllButton.setSelected(true);
        showSelectedButton.setSelected(false);

        showAllButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showAllButton.setSelected(true);
                showSelectedButton.setSelected(false);

                showSelectedTopicsOnly = false; // not showing selected topics only
                // A direct tap on the filter has already settled every checkbox state, so no delay
                // is needed here.
                updateTopicsVisibility(false);
            }

        });

        showSelectedButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showAllButton.setSelected(false);
                showSelectedButton.setSelected(true);

                showSelectedTopicsOnly = true; // showing selected topics only
                updateTopicsVisibility(false);
            }

        });
    }

    /**
     * Builds the upgrade prompt. Its message is formatted with the number of topics that meet the
     * size threshold; for example, sizes 3, 8 and 12 give 2.
     */
    private void showUpgradeDialog() {

        int visibleTopicCount = 0;
        for (int i=0; i<topicSizes.size(); i++) {
            if (topicSizes.get(i) >= VISIBLE_TOPIC_MIN_SIZE) {
                visibleTopicCount++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.this_topic_locked_for_free_trial_plan);
        String msg = String.format(Locale.getDefault(), getResources().getString(R.string.upgrade_to_unlock_all_topics), visibleTopicCount);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, UpgradeActivity.class);
                startActivity(intent);
            }

        });
        // The positive button is coloured in onShow because AlertDialog.getButton returns it only
        // once the dialog has been shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button bPositive = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                bPositive.setTextColor(getResources().getColor(R.color.colorAccent));
            }

        });
        // Both backing out and any dismissal, including the one after tapping Upgrade, untick the
        // pro-only topics. Leaving the dialog by any route therefore clears them.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                deselectTopicsIfTrial();  // clear select topics
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                deselectTopicsIfTrial();
            }

        });
        dialog.show();
    }

    /**
     * On the limited plan, unticks every pro-only checkbox, whether ticked or not, and schedules a
     * delayed visibility refresh for each one. Each setChecked(false) on a ticked box also fires
     * that box's own listener.
     */
    private void deselectTopicsIfTrial() {
        boolean isTrial = isLimited();
        for (int i = 0; i < checkboxGroup.getChildCount(); i++) {
            CheckBox cb = (CheckBox) checkboxGroup.getChildAt(i);
            if (isTrial && isProRequiredForTopic(i)) {
                cb.setChecked(false);   // TODO: optimize performance through only unchecking the last selected topic
                updateTopicsVisibility(true);
            }
        }
    }

    /**
     * In "selected" mode, shows only ticked checkboxes. In "all" mode, shows those with at least
     * VISIBLE_TOPIC_MIN_SIZE words, whatever isSecondCall is. isSecondCall marks calls made from a
     * checkbox change.
     */
    private void updateTopicsVisibility(boolean isSecondCall) {

        if (showSelectedTopicsOnly) {
            if (isSecondCall) {
                // CheckBox widget (this.isChecked) may not have been updated yet when
                // a checkbox change triggers this call, so make a delay;
                // otherwise, those topics that have been unselected will be present
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        for (int i = 0; i < checkboxGroup.getChildCount(); i++) {
                            CheckBox cb = (CheckBox) checkboxGroup.getChildAt(i);
                            if (cb.isChecked()) {
                                cb.setVisibility(View.VISIBLE);
                            } else {
                                cb.setVisibility(View.GONE);
                            }
                        }
                    }

                }, 500); // 0.5 second
            } else {
                for (int i = 0; i < checkboxGroup.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) checkboxGroup.getChildAt(i);
                    if (cb.isChecked()) {
                        cb.setVisibility(View.VISIBLE);
                    } else {
                        cb.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            for (int i = 0; i < checkboxGroup.getChildCount(); i++) {
                CheckBox cb = (CheckBox) checkboxGroup.getChildAt(i);
                if (topicSizes.get(i) >= VISIBLE_TOPIC_MIN_SIZE) {
                    cb.setVisibility(View.VISIBLE);
                } else {
                    cb.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the plan value -5 counts as limited.
     */
    private boolean isLimited() {
        return (shared.getUpgradedPlan() == -5); // = limited
    }

    /**
     * j is the zero-based rank, among the topics up to index i, of those with at least five words.
     * A topic is pro-only when that rank exceeds five, so with every topic visible, indexes 0 to 5
     * are free and 6 onward need pro. A hidden topic takes the rank of the last visible topic
     * before it, and an index past the list returns false.
     */
    private boolean isProRequiredForTopic(int i) {
        int j = -1;
        for (int k = 0; k < topicSizes.size(); k++) {
            if (topicSizes.get(k) >= VISIBLE_TOPIC_MIN_SIZE) {
                j++;
            }
            if (k == i) {
                return (j > VISIBLE_TOPIC_MIN_SIZE);
            }
        }
        return false;
    }

    private class ShowTopicsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String nativeLanguageCode = shared.getNativeLanguageCode();

            // Counts, per topic, the joined rows whose translation language code matches the
            // native language. Topics without any such word are left out, and rows come in
            // sort_order.
            String query = "SELECT " +
                                "T._id t_id, " +
                                "T.name t_name, " +
                                "T.sort_order t_order, " +
                                "T.translations t_translations, " +
                                "COUNT(W._id) w_count " +
                             "FROM " +
                                "topic T " +
                                "INNER JOIN word_to_topic J ON t_id = J.topic_id " +
                                "INNER JOIN word W ON W._id = J.word_id " +
                                "INNER JOIN translation R ON W._id = R.word_id " +
                                "INNER JOIN language L ON R.language_id = L._id " +
                            "WHERE " +
                                "L.code = ? " +
                            "GROUP BY " +
                                "t_id " +
                            "ORDER BY " +
                                "t_order ASC";

            // The language code is bound as a query argument, not concatenated into the SQL.
            String[] selection = new String[] { nativeLanguageCode };
            Cursor cursor = dataRdb.rawQuery(query, selection);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int t_id = cursor.getInt(cursor.getColumnIndexOrThrow("t_id"));
                        String t_name = cursor.getString(cursor.getColumnIndexOrThrow("t_name"));
                        String t_translations = cursor.getString(cursor.getColumnIndexOrThrow("t_translations"));
                        int w_count = cursor.getInt(cursor.getColumnIndexOrThrow("w_count"));

                        String t_localizedName = null;
                        try {
                            // translations is a JSON object keyed by language code. If it fails to
                            // parse or lacks this code, the plain topic name is used instead.
                            JSONObject translations = new JSONObject(t_translations);
                            t_localizedName = translations.getString(nativeLanguageCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The three lists are appended together so their indexes stay aligned.
                        topicIds.add(t_id);
                        topicNames.add(t_localizedName !=null ? t_localizedName : t_name);
                        topicSizes.add(w_count);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressBar.setVisibility(View.GONE);
            checkboxGroup.setVisibility(View.VISIBLE);
            applyButton.setEnabled(true);

            ArrayList<Integer> selectedTopicIds = shared.getTopicIds();
            for (int i = 0; i < topicNames.size(); i++) {
                final CheckBox cb = new CheckBox(context);

                // Figure out what user version to show
                int version = shared.getUpgradedPlan();
                // Plan -10 shows bare names; every other plan gets an HTML label. Unlimited plans
                // append the word count in grey, and the limited plan appends an upgrade label to
                // pro-only topics.
                boolean blockRegularOption = (version == -10);
                final boolean isLimited = isLimited();
                final boolean isProRequired = isProRequiredForTopic(i); // return true, if pro upgrade needed; return false if not

                if (blockRegularOption) {
                    cb.setText(topicNames.get(i));  // don't show topic size
                } else {
                    String txt = topicNames.get(i);
                    if (!isLimited) {
                        txt = String.format(Locale.getDefault(), "%s &nbsp;<font color='#AAAAAA'>(%s)</font>",
                                            topicNames.get(i),
                                            topicSizes.get(i));
                    } else {
                        if (isProRequired) {
                            txt = String.format(Locale.getDefault(), "%s &nbsp;<font color='#00B7FF'><b><u>%s</u></b></font>",
                                                topicNames.get(i),
                                                getResources().getString(R.string.action_upgrade));
                        }
                    }

                    // The flagged fromHtml overload exists only from API 24 onward; older devices
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cb.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        cb.setText(Html.fromHtml(txt));
                    }
                }

                // Ticks are restored before the listener is attached, so restoring a saved
                // pro-only topic does not open the upgrade dialog.
                if (selectedTopicIds.contains(topicIds.get(i))) {
                    cb.setChecked(true);
                }
                // Initial visibility follows the size rule, as in "all" mode.
                if (topicSizes.get(i) >= VISIBLE_TOPIC_MIN_SIZE) {
                    cb.setVisibility(View.VISIBLE);
                } else {
                    cb.setVisibility(View.GONE);
                }
                checkboxGroup.addView(cb);

                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Ticking a pro-only topic on the limited plan opens the dialog, which
                        // unticks it on close. Any other tick, or any untick, refreshes visibility
                        // after the delay. Ticking a free topic on the limited plan does neither.
                        if (b && isLimited) {       // user just checked the topic, he won't see this alert dialog from unchecking topics
                            if (isProRequired) {
                                showUpgradeDialog();
                            }
                        } else {
                            updateTopicsVisibility(true);  // view topic contents or hidden
                        }
                    }

                });

            }
        }

    }

}
