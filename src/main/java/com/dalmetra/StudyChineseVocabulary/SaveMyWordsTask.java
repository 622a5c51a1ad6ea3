/*
 * Saves words in the background into the my_word table under the current native language, and
 * records each new row as a change to synchronize. The selected, known and reported lists are
 * merged without duplicates. Each word is checked against the table, and only the words not yet
 * stored are inserted, all in one multi-row INSERT, with a flag saying whether the word was known,
 * reported or plainly selected. The same words are collected into a JSON object keyed by a unique
 * id and handed to Shared as sync changes once the insert succeeded. The result reaches the caller
 * through Callback on the main thread.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveMyWordsTask extends AsyncTask<Void,Void,Boolean> {
    /**
     * Keys under which each tracker SparseArray holds its word's fields.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    private Callback callback;
    private Context context;
    private Shared shared;
    private String nativeLanguageCode;
    /**
     * The three input lists may share trackers; merging and flag choice compare them with
     * contains, i.e. with SparseArray equals.
     */
    private ArrayList<SparseArray<String>> selectedTrackers;
    private ArrayList<SparseArray<String>> knownTrackers;
    private ArrayList<SparseArray<String>> reportedTrackers;
    /**
     * Filled in doInBackground with only the trackers that have no matching row yet.
     */
    private ArrayList<SparseArray<String>> targetTrackers;

    public SaveMyWordsTask(Context context, ArrayList<SparseArray<String>> selectedTrackers,
                           ArrayList<SparseArray<String>> knownTrackers,
                           ArrayList<SparseArray<String>> reportedTrackers, Callback callback) {
        this.context = context;
        this.selectedTrackers = selectedTrackers;
        this.knownTrackers = knownTrackers;
        this.reportedTrackers = reportedTrackers;
        this.callback = callback;

        shared = new Shared(context);

        // Read once when the task is built; every lookup and insert in this run uses this code.
        nativeLanguageCode = shared.getNativeLanguageCode();

        targetTrackers = new ArrayList<>();
    }

    /**
     * onSaved is called when doInBackground returns true, onError otherwise, both from
     * onPostExecute.
     */
    interface Callback {
        void onError();
        void onSaved();
    }
    @Override
    protected Boolean doInBackground(Void... voids) {
        //database handle
        SQLiteDatabase qRdb = new OpenDbHelper(context).getReadableDatabase();
        // Separate read and write handles, each from its own helper, both closed at the end of
        // doInBackground.
        SQLiteDatabase qWdb = new OpenDbHelper(context).getWritableDatabase();

        // preprocess, remove duplicated in all trackers, result to targetTrackers for saving
        ArrayList<SparseArray<String>> allTrackers = new ArrayList<>();
        // Selected trackers come first, so merge order is selected, then known ones not yet
        // present, then reported ones not yet present.
        for(SparseArray<String> tracker: selectedTrackers) allTrackers.add(tracker);
        for(SparseArray<String> tracker: knownTrackers) {
            if(!allTrackers.contains(tracker)) allTrackers.add(tracker);
        }
        for(SparseArray<String> tracker: reportedTrackers) {
            if(!allTrackers.contains(tracker)) allTrackers.add(tracker);
        }

        final String TABLE_MY_WORD = "my_word";
        final String COL_MY_WORD_WORD = "word";
        final String COL_MY_WORD_PHONETIC = "phonetic";
        final String COL_MY_WORD_PRONUNCIATION = "pronunciation";
        final String COL_MY_WORD_TRANSLATION = "translation";
        final String COL_MY_WORD_LANGUAGE_CODE = "language_code";
        final String COL_MY_WORD_FLAG = "flag";
        final String COL_MY_WORD_ADDED_TIME = "added_time";

        for (SparseArray<String> tracker : allTrackers) {
            String word = tracker.get(TRACKER_WORD);
            String phonetic = tracker.get(TRACKER_PHONETIC);
            String translation = tracker.get(TRACKER_TRANSLATION);
            String languageCode = nativeLanguageCode;
            // Matches an existing row on word, phonetic and translation for the current native
            // language, exactly as the table's unique key compares them.
            String where = COL_MY_WORD_WORD + " = @word AND "
                    + COL_MY_WORD_PHONETIC + " = @phonetic AND "
                    + COL_MY_WORD_TRANSLATION + " = @translation AND "
                    + COL_MY_WORD_LANGUAGE_CODE + " = @languageCode";

            // One lookup per tracker; four placeholders bound in order to word, phonetic,
            // translation and language.
            Cursor curWord = qRdb.rawQuery(String.format("SELECT * FROM %s WHERE %s",
                            TABLE_MY_WORD, where),
                    new String[]{word,phonetic,translation,languageCode});
            if(curWord != null) {
                curWord.moveToFirst();
                // No matching row means the word is new and goes into the insert.
                if(curWord.getCount()  == 0) targetTrackers.add(tracker);
                curWord.close();
            }
        }

        // All rows in one run share the same added_time, in ASCII digits whatever the locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Taken once so every row inserted in this run has the same timestamp.
        Date currentTime = new Date();
        String currentTimeText = sdf.format(currentTime);

        ArrayList<String> params = new ArrayList<>();
        String querySaveValues = "";

        // for synchronization
        JSONObject words = new JSONObject();

        Log.wtf("save_trackers not saved", targetTrackers.toString());
        Log.wtf("save_trackers selected", selectedTrackers.toString());
        Log.wtf("save_trackers known", knownTrackers.toString());
        Log.wtf("save_trackers reported", reportedTrackers.toString());

        for (SparseArray<String> tracker : targetTrackers) {
            String word = tracker.get(TRACKER_WORD);
            String phonetic = tracker.get(TRACKER_PHONETIC);
            String pronunciation = tracker.get(TRACKER_PRONUNCIATION);
            String translation = tracker.get(TRACKER_TRANSLATION);
            String languageCode = nativeLanguageCode;
            int flag;
            // Known wins over reported, and reported over normal, so a tracker in both the known
            // and reported lists is saved as known.
            if(knownTrackers.contains(tracker)) flag = OpenDbContract.MyWordTable.FLAG_KNOWN;
            else if(reportedTrackers.contains(tracker)) flag = OpenDbContract.MyWordTable.FLAG_REPORTED;
            else flag = OpenDbContract.MyWordTable.FLAG_NORMAL;
            if(querySaveValues.length() > 0) querySaveValues += ", ";
            // Grows by one group of seven placeholders per new word; two words give "(?, ?, ?, ?,
            // ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)" with 14 values in params, in the same order.
            querySaveValues += "(?, ?, ?, ?, ?, ?, ?)";
            params.add(word);
            params.add(phonetic);
            params.add(pronunciation);
            params.add(translation);
            params.add(languageCode);
            params.add(String.valueOf(flag));
            params.add(currentTimeText);

            // The id carries word, phonetic, translation and language, which is why the JSON entry
            // below holds only pronunciation, flag and time.
            String uniqueId = Shared.getMyWordUniqueId(word, phonetic, translation, languageCode);

            JSONObject word_data = new JSONObject();
            try {
                word_data.put("pronunciation",pronunciation);
                word_data.put("flag",flag);
                word_data.put("added_time",currentTimeText);
                words.put(uniqueId, word_data);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // With nothing new there is nothing to insert, and the words count as already saved.
        boolean result = params.isEmpty();
        if(params.size() > 0) {
            // A single statement stores every new word, so the words go in together or the
            // statement fails as a whole.
            Cursor curSave = qWdb.rawQuery(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES %s",
                            TABLE_MY_WORD,
                            COL_MY_WORD_WORD,
                            COL_MY_WORD_PHONETIC,
                            COL_MY_WORD_PRONUNCIATION,
                            COL_MY_WORD_TRANSLATION,
                            COL_MY_WORD_LANGUAGE_CODE,
                            COL_MY_WORD_FLAG,
                            COL_MY_WORD_ADDED_TIME,
                            querySaveValues),
                    params.toArray(new String[0]));
            if(curSave != null) {
                // The statement is carried out when the returned cursor is stepped, so moving to
                // the first row is what performs the insert.
                curSave.moveToFirst();
                curSave.close();
                result = true;
            }
        }
        // Sync changes are added only after a successful save and only if at least one new word
        // was collected.
        if(result && words.length() > 0) {
            try {
                JSONObject changes = new JSONObject();
                changes.put("word", words);
                shared.addSyncChanges(changes);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        qRdb.close();
        qWdb.close();

        return result;
    }

    @Override
    protected void onPostExecute(Boolean isSaved) {
        super.onPostExecute(isSaved);
        // The Boolean from doInBackground is unboxed here.
        if(isSaved) callback.onSaved();
        else callback.onError();
    }
}
