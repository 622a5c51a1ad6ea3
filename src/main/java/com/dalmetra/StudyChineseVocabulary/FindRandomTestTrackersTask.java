/*
 * Picks a random sample of words the user has already practised at least once and delivers it to
 * the Callback on the main thread. Candidates are unflagged my_word rows with a positive
 * practiced_count in the native language code from Shared. SQLite shuffles these rows, and the
 * cursor is then walked in that order. Rows whose word or translation repeats an earlier pick,
 * ignoring case, are dropped, and collection stops at 25 words. Each pick is stored in a
 * SparseArray keyed by the TRACKER constants.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.ArrayList;

public class FindRandomTestTrackersTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {

    /**
     * Keys into each word's SparseArray. Readers of the result must use the same numbers.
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

    public FindRandomTestTrackersTask(Context context, SQLiteDatabase openRdb, Callback callback) {
        this.context = context;
        this.openRdb = openRdb;
        this.callback = callback;
        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();
    }

    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... params) {
        ArrayList<SparseArray<String>> mData = new ArrayList<>();
        // ORDER BY RANDOM() shuffles the whole matching set before the cursor is read, so the
        // order and selection may change from run to run.
        String sql = "SELECT " +
                "word word, phonetic phonetic, " +
                "translation translation, " +
                "pronunciation pronunciation " +
                "FROM my_word " +
                "WHERE flag = 0 " +
                "AND 0 < practiced_count " +
                "AND ? = language_code " +
                "ORDER BY RANDOM()";
        String whereArgs[] = {nativeLanguageCode};

        Cursor cursor = openRdb.rawQuery(sql, whereArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Fixed sample size. With fewer unique words available the list is shorter, and
                // with no matching rows it is empty.
                int maxWords = 25;
                do {
                    String strWord = cursor.getString(cursor.getColumnIndexOrThrow("word"));
                    String strPronunciation = cursor.getString(cursor.getColumnIndexOrThrow("pronunciation"));
                    String strTranslation = cursor.getString(cursor.getColumnIndexOrThrow("translation"));

                    //check if the word already exists
                    boolean isExisted = false;
                    // A repeated word or translation is dropped, so duplicates don't take any of
                    // the 25 slots.
                    for (SparseArray<String> data : mData) {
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
                } while (mData.size() < maxWords && cursor.moveToNext());
            }
            cursor.close();
        }

        return mData;
    }

    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> trackers) {
        super.onPostExecute(trackers);
        callback.onDone(trackers);
    }
}
