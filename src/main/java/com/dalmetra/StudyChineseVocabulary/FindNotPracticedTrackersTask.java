/*
 * Collects words that have never been practised and delivers them to the Callback on the main
 * thread. It reads unflagged my_word rows with practiced_count 0 in the native language code from
 * Shared. A row is skipped when its word or translation repeats, ignoring case, one that was
 * already taken. Reading stops at the daily word count from Shared or when rows run out. Each
 * chosen word becomes a SparseArray keyed by the TRACKER constants.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.ArrayList;

public class FindNotPracticedTrackersTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {

    /**
     * Keys into each word's SparseArray. Code that reads the result must use these same numbers.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    private Context context;
    private SQLiteDatabase openRdb;
    private String nativeLanguageCode;
    private Shared shared;
    private Callback callback;

    interface Callback {
        void onDone(ArrayList<SparseArray<String>> data);
    }

    public FindNotPracticedTrackersTask(Context context, SQLiteDatabase openRdb, Callback callback) {
        this.context = context;
        this.openRdb = openRdb;
        this.callback = callback;
        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();
    }

    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... params) {
        ArrayList<SparseArray<String>> mData = new ArrayList<>();
        // The query has no ORDER BY, so which rows fill the quota follows the order in which
        // SQLite returns them.
        String sql = "SELECT " +
                "word word, phonetic phonetic, " +
                "translation translation, " +
                "pronunciation pronunciation " +
                "FROM my_word " +
                "WHERE flag = 0 " +
                "AND 0 = practiced_count " +
                "AND ? = language_code";
        String whereArgs[] = {nativeLanguageCode};

        Cursor cursor = openRdb.rawQuery(sql, whereArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dailyNumWords = shared.getDailyNumWords();
                do {
                    String strWord = cursor.getString(cursor.getColumnIndexOrThrow("word"));
                    String strPronunciation = cursor.getString(cursor.getColumnIndexOrThrow("pronunciation"));
                    String strTranslation = cursor.getString(cursor.getColumnIndexOrThrow("translation"));

                    //check if the word already exists
                    boolean isExisted = false;
                    for (SparseArray<String> data : mData) {
                        // Matching on the translation as well keeps two words with the same
                        // meaning out of one set. Each check scans every word collected so far.
                        if (strWord.equalsIgnoreCase(data.get(TRACKER_WORD))
                                || strTranslation.equalsIgnoreCase(data.get(TRACKER_TRANSLATION))) {
                            isExisted = true;
                            break;
                        }
                    }
                    if (!isExisted) {
                        SparseArray<String> tracker = new SparseArray<>();
                        tracker.put(TRACKER_WORD, strWord);
                        tracker.put(TRACKER_PHONETIC, cursor.getString(cursor.getColumnIndexOrThrow("phonetic")));
                        tracker.put(TRACKER_PRONUNCIATION, strPronunciation);
                        tracker.put(TRACKER_TRANSLATION, strTranslation);
                        mData.add(tracker);
                    }
                } while (mData.size() < dailyNumWords && cursor.moveToNext());
            }
            cursor.close();
        }

        return mData;
    }

    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> trackers) {
        super.onPostExecute(trackers);
        // Gets the same list built in doInBackground, which is empty when no row matched.
        callback.onDone(trackers);
    }
}
