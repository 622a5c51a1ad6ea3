/*
 * Looks up the word and pronunciation passed as intent extras, together with its translation in
 * the stored native language, and shows the word, phonetic and translation. On Add it hands that
 * single record to SaveMyWordsTask as the only selected item. A SparseArray keyed by the TRACKER_
 * constants carries the fields from the query to the views and then to the task. A save opens
 * MainActivity and closes this screen, a failure hides the progress bar and shows a toast, and
 * Cancel only closes the screen.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows a searched word with its phonetic and its translation in the native language, and adds
 * it to my words as SaveMyWordsTask saves selected words.
 */
public class AddMyWordActivity extends LocalizedBaseActivity {
    /**
     * Keys of the per-word SparseArray built in onCreate and passed unchanged to SaveMyWordsTask.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    Context context;
    Shared shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_my_word);

        context = this;
        shared = new Shared(context);

        // Starts with only word and pronunciation. Phonetic and translation are added only when
        // the query finds a row, so otherwise they stay null.
        final SparseArray<String> tracker = new SparseArray<>();
        tracker.put(TRACKER_WORD, getIntent().getStringExtra("word"));
        tracker.put(TRACKER_PRONUNCIATION, getIntent().getStringExtra("pronunciation"));

        SQLiteDatabase dataRdb = new DataDbHelper(context).getReadableDatabase();
        // Parameters bind in order: word, pronunciation, native language code. If several
        // translation rows match, only the first one read is used.
        Cursor cursor = dataRdb.rawQuery("SELECT W.phonetic phonetic, T.translation translation " +
                        "FROM word W INNER JOIN translation T ON T.word_id = W._id " +
                        "INNER JOIN language L ON T.language_id = L._id " +
                        "WHERE W.word = ? AND W.pronunciation = ? AND L.code = ?",
                new String[]{tracker.get(TRACKER_WORD), tracker.get(TRACKER_PRONUNCIATION), shared.getNativeLanguageCode()});
        if (cursor.moveToFirst()) {
            tracker.put(TRACKER_PHONETIC, cursor.getString(cursor.getColumnIndexOrThrow("phonetic")));
            tracker.put(TRACKER_TRANSLATION, cursor.getString(cursor.getColumnIndexOrThrow("translation")));
        }
        cursor.close();

        ((TextView) findViewById(R.id.tv_word)).setText(tracker.get(TRACKER_WORD));
        ((TextView) findViewById(R.id.tv_phonetic)).setText(tracker.get(TRACKER_PHONETIC));
        ((TextView) findViewById(R.id.tv_translation)).setText(tracker.get(TRACKER_TRANSLATION));

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        final Button addButton = findViewById(R.id.bt_add);
        // With no translation found, for example for a word with no entry in the native language,
        // Add stays disabled, so this screen cannot save a record without one.
        addButton.setEnabled(tracker.get(TRACKER_TRANSLATION) != null);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another save while this one runs.
                addButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                ArrayList<SparseArray<String>> selectedTrackers = new ArrayList<>();
                selectedTrackers.add(tracker);
                // Only the first list carries data; the other two list arguments are passed empty.
                new SaveMyWordsTask(context, selectedTrackers, new ArrayList<SparseArray<String>>(),
                        new ArrayList<SparseArray<String>>(), new SaveMyWordsTask.Callback() {
                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSaved() {
                        // Opens MainActivity and finishes this screen, so Back does not return to
                        // it.
                        startActivity(new Intent(context, MainActivity.class));
                        finish();
                    }
                }).execute();
            }
        });

        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
