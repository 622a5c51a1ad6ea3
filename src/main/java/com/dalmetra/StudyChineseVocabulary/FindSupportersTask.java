/*
 * Picks up to limit random practiced words in the user's language as supporting entries. An entry
 * is left out when its word or translation, ignoring case, matches one already chosen or one in
 * the caller's ignoredSupporters list. The query runs in doInBackground, and each kept row becomes
 * a SparseArray keyed by the TRACKER_ constants, with no phonetic entry. onPostExecute hands the
 * list to Callback.onDone on the main thread.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.ArrayList;

public class FindSupportersTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {
    /**
     * Same key numbers as FindReviewTrackersTask, so callers can read both kinds of list alike; no
     * phonetic key is defined or filled here.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    private Context context;
    private SQLiteDatabase openRdb;
    private String nativeLanguageCode;
    private Callback callback;
    private Shared shared;
    int limit;

    /**
     * Entries to exclude, read through the TRACKER_WORD and TRACKER_TRANSLATION keys; it is
     * iterated for every row, so it must not be null.
     */
    ArrayList<SparseArray<String>> ignoredSupporters;

    public FindSupportersTask(Context context, SQLiteDatabase openRdb, int limit, ArrayList<SparseArray<String>> ignoredSupporters, Callback callback) {
        this.context = context;
        this.openRdb = openRdb;

        this.callback = callback;
        this.limit = limit;
        this.ignoredSupporters = ignoredSupporters;

        shared = new Shared(context);
        this.nativeLanguageCode = shared.getNativeLanguageCode();
    }
    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... voids) {

        ArrayList<SparseArray<String>> result = new ArrayList<>();

        // Only rows with flag 0, at least one practice and the native language code qualify; ORDER
        // BY RANDOM() gives a different selection on each run.
        String supportersQuery =
                "SELECT word word" +
                        ", translation translation" +
                        ", pronunciation pronunciation" +
                        " FROM my_word" +
                        " WHERE flag = 0" +
                        " AND 0 < practiced_count" +
                        " AND ? = language_code" +
                        " ORDER BY RANDOM()";
        String supportersQueryParams[] = new String[1];
        supportersQueryParams[0] = nativeLanguageCode;

        Cursor cursorWords = openRdb.rawQuery(supportersQuery, supportersQueryParams);
        if (cursorWords != null) {
            if (cursorWords.moveToFirst()) {
                do {
                    String word = cursorWords.getString(cursorWords.getColumnIndexOrThrow("word"));
                    String pronunciation = cursorWords.getString(cursorWords.getColumnIndexOrThrow("pronunciation"));
                    String translation = cursorWords.getString(cursorWords.getColumnIndexOrThrow("translation"));

                    boolean exist = false;
                    for (SparseArray<String> t : result) {
                        if (word.equalsIgnoreCase(t.get(TRACKER_WORD)) || translation.equalsIgnoreCase(t.get(TRACKER_TRANSLATION))) {
                            exist = true;
                            break;
                        }
                    }
                    // A row also counts as existing when it shares its word or its translation
                    // with any ignored entry, ignoring case.
                    for (SparseArray<String> t : ignoredSupporters) {
                        if (word.equalsIgnoreCase(t.get(TRACKER_WORD)) || translation.equalsIgnoreCase(t.get(TRACKER_TRANSLATION))) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        SparseArray<String> trackers = new SparseArray<>();
                        trackers.put(TRACKER_WORD, word);
                        trackers.put(TRACKER_PRONUNCIATION, pronunciation);
                        trackers.put(TRACKER_TRANSLATION, translation);
                        result.add(trackers);
                    }
                } while (result.size() < limit && cursorWords.moveToNext());
            }
            cursorWords.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> result) {
        super.onPostExecute(result);
        // Delivered on the main thread after the background query finishes.
        callback.onDone(result);
    }

    interface Callback {
        void onDone(ArrayList<SparseArray<String>> supportTrackers);
    }

}
