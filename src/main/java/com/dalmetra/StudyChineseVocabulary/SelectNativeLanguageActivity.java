/*
 * Lets the user pick a native language from the language table and, on Apply, stores it, switches
 * the app locale and queues a sync change. onCreate reads the routing extras, opens the readable
 * database and starts ShowLanguagesTask. That task fills the shared languages map off the main
 * thread and then builds one radio button per entry. Picking a button previews its locale at once:
 * Cancel restores the locale of the stored code, while Apply saves the new one. Both buttons then
 * forward to the next screen, if one was named, passing on the step counter and shifting the
 * queued destinations by one place.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectNativeLanguageActivity extends LocalizedBaseActivity {

    private Context context;

    private  Shared shared;
    private String nativeLanguageCode;
    private ProgressBar progressBar;
    private RadioGroup radioGroup;
    private Button applyButton;
    private Button cancelButton;

    private SQLiteDatabase dataRdb;

    /**
     * Maps language code to display name. ShowLanguagesTask writes it in the background, and the
     * UI reads it only after onPostExecute, since no radio buttons exist before then.
     */
    private HashMap<String, String> languages = new HashMap<>();

    /**
     * Position in a multi-screen setup sequence. Above zero, the cancel button reads as "ignore"
     * and each exit passes step + 1 forward.
     */
    private int step = 0;
    private Class nextActivityClass = null;
    /**
     * Queued later destinations. On exit, nextActivity2 becomes the next screen's nextActivity and
     * nextActivity3 its nextActivity2, so a chain of screens advances one place per hop.
     */
    private String nextActivity2 = null;
    private String nextActivity3 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_native_language);

        context = this;

        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();

        // A missing or unknown nextActivity leaves nextActivityClass null, and then neither button
        // navigates anywhere.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String nextActivity = bundle.getString("nextActivity");
            if (nextActivity != null) {
                switch (nextActivity) {
                    case "Main":
                        nextActivityClass = MainActivity.class;
                        break;
                    case "SelectDailyNumWords":
                        if (shared.isCompulsoryPaidVersion()) {
                            nextActivityClass = SelectDailyNumWordsNoBillingActivity.class; // must buy pro first
                        } else {
                            nextActivityClass = SelectDailyNumWordsActivity.class;          // ok to view
                        }
                        break;
                    case "Settings":
                        nextActivityClass = SettingsActivity.class;
                        break;
                }
            }

            step = bundle.getInt("step", step);

            nextActivity2 = bundle.getString("nextActivity2");
            nextActivity3 = bundle.getString("nextActivity3");
        }

        DataDbHelper dataDbHelper = new DataDbHelper(context);
        dataRdb = dataDbHelper.getReadableDatabase();

        progressBar = findViewById(R.id.progress_bar);
        radioGroup = findViewById(R.id.rg_native_language);
        applyButton = findViewById(R.id.bt_apply);
        cancelButton = findViewById(R.id.bt_cancel);

        // The radio group stays hidden behind the progress bar until the language list has loaded.
        progressBar.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.GONE);

        new ShowLanguagesTask().execute();

        if (step > 0) {
            cancelButton.setText(getResources().getString(R.string.action_ignore));
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The radio buttons are created without ids. The group assigns generated ids as
                // they are added, and checkedId is one of those.
                RadioButton rb = findViewById(checkedId);
                // The code is recovered by matching the button's label against the map's names, so
                // if two codes share a name, the first one the map yields wins.
                for (String code : languages.keySet()) {
                    String name = languages.get(code);
                    if (name != null && name.equals(rb.getText().toString())) {
                        nativeLanguageCode = code;

                        // ==> i18n >>>
                        shared.setLocale(createLocale(nativeLanguageCode));

                        // The labels are re-read after setLocale so they switch to the language
                        // being previewed.
                        applyButton.setText(getResources().getString(R.string.action_apply));
                        if (step > 0) {
                            cancelButton.setText(getResources().getString(R.string.action_ignore));
                        } else {
                            cancelButton.setText(getResources().getString(R.string.action_cancel));
                        }
                        // <<< i18n <==

                        break;
                    }
                }
                // Apply stays disabled until a non-empty code has been chosen.
                applyButton.setEnabled(!nativeLanguageCode.equals(""));
            }

        });

        // With no stored language yet, the user cannot cancel and must pick one before Apply is
        // enabled.
        if (nativeLanguageCode.equals("")) {
            cancelButton.setVisibility(View.GONE);
            applyButton.setEnabled(false);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ==> i18n >>>
                shared.setLocale(createLocale(shared.getNativeLanguageCode()));
                // <<< i18n <==

                if (nextActivityClass != null) {
                    // By this point Cancel has discarded the preview by reapplying the stored
                    // code's locale, and it forwards without saving anything; for example, at step
                    // 2 the next screen receives step 3.
                    Intent intent = new Intent(context, nextActivityClass);
                    if (step > 0) {
                        intent.putExtra("step", step + 1);
                    }
                    if (nextActivity2 != null) {
                        intent.putExtra("nextActivity", nextActivity2);
                    }
                    if (nextActivity3 != null) {
                        intent.putExtra("nextActivity2", nextActivity3);
                    }
                    startActivity(intent);
                }
            }

        });

        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This check is a fallback, since the button is normally disabled while the code
                // is empty.
                if (!nativeLanguageCode.equals("")) {

                    // The code is saved first, then the locale is applied, then the sync change is
                    // queued.
                    shared.setNativeLanguageCode(nativeLanguageCode);

                    // ==> i18n >>>
                    shared.setLocale(createLocale(nativeLanguageCode));
                    // <<< i18n <==

                    try {
                        // Queues {"setting": {"native_language_code": code}} for the next sync. A
                        // JSON failure is only shown as a toast, and navigation still goes ahead.
                        JSONObject data = new JSONObject();
                        data.put("native_language_code", nativeLanguageCode);

                        JSONObject changes = new JSONObject();
                        changes.put("setting", data);

                        shared.addSyncChanges(changes);

                    } catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    if (nextActivityClass != null) {
                        Intent intent = new Intent(context, nextActivityClass);
                        if (step > 0) {
                            intent.putExtra("step", step + 1);
                        }
                        if (nextActivity2 != null) {
                            intent.putExtra("nextActivity", nextActivity2);
                        }
                        if (nextActivity3 != null) {
                            intent.putExtra("nextActivity2", nextActivity3);
                        }
                        startActivity(intent);
                    }

                } else {
                    Toast.makeText(context, "Please select your native language", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Loads every row of the language table into languages on a background thread. Then, on the
     * main thread, it swaps the progress bar for the radio group and adds one button per language.
     */
    class ShowLanguagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String query = "SELECT * FROM language";
            // A later row with the same code overwrites the earlier one in the map.
            Cursor cursor = dataRdb.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        languages.put(code, name);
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
            radioGroup.setVisibility(View.VISIBLE);

            // The buttons follow HashMap iteration order, not table order.
            for (String code : languages.keySet()) {
                String name = languages.get(code);
                RadioButton rb = new RadioButton(context);
                rb.setText(name);
                radioGroup.addView(rb);
                // Checking the stored language after addView makes the group report it. The change
                // listener then sets nativeLanguageCode and the locale preview to that same stored
                // value.
                if (code.equals(nativeLanguageCode)) {
                    rb.setChecked(true);
                }
            }
        }
    }
}
