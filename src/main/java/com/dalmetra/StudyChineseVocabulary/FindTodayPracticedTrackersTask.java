/*
 * Collects every normal word in the user's language that was last practiced today, along with its
 * practice count and whether it was also tested today, and returns them through a callback.
 * doInBackground fills the returned tracker list and two field lists in step. It adds to all three
 * only for rows whose word and translation are both new, ignoring case, so index i in each list
 * refers to the same word. onPostExecute passes the three lists together to Callback.onDone on the
 * main thread.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FindTodayPracticedTrackersTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    private Context context;
    private SQLiteDatabase openRdb;
    private String nativeLanguageCode;
    private Callback callback;
    private Shared shared;

    /**
     * Written in doInBackground and read in onPostExecute; they stay parallel to the returned list
     * because they are appended only alongside it.
     */
    private ArrayList<Integer> todayPracticedCounts = new ArrayList<>();
    private ArrayList<Boolean> todayTestedFlags = new ArrayList<>();

    public FindTodayPracticedTrackersTask(Context context, SQLiteDatabase openRdb, Callback callback) {
        this.context = context;
        this.openRdb = openRdb;

        this.callback = callback;

        shared = new Shared(context);
        this.nativeLanguageCode = shared.getNativeLanguageCode();
    }

    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... voids) {
        ArrayList<SparseArray<String>> todayTrackers = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date today = new Date();
        // BETWEEN includes both bounds, so a time exactly at todayStart or todayEnd counts as
        // today.
        String todayStart = df.format(Util.getStartOfDay(today));
        String todayEnd = df.format(Util.getEndOfDay(today));

        // The first two placeholders belong to the today_tested expression in the SELECT list, so
        // the day range is bound twice: first for the test time, then, after the language code,
        // for the practice time. A NULL last_tested_time makes today_tested 0 rather than NULL.
        String todayTrackersQuery = "SELECT word word, phonetic phonetic, translation translation, pronunciation pronunciation, practiced_count practiced_count, (last_tested_time NOT NULL AND last_tested_time BETWEEN ? AND ?) today_tested FROM my_word WHERE flag = 0 AND language_code = ? AND last_practiced_time NOT NULL AND last_practiced_time BETWEEN ? AND ?";
        String todayParams[] = new String[5];
        todayParams[0] = todayStart;
        todayParams[1] = todayEnd;
        todayParams[2] = nativeLanguageCode;
        todayParams[3] = todayStart;
        todayParams[4] = todayEnd;
        Cursor cursor = openRdb.rawQuery(todayTrackersQuery, todayParams);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String word = cursor.getString(cursor.getColumnIndexOrThrow("word"));
                    String pronunciation = cursor.getString(cursor.getColumnIndexOrThrow("pronunciation"));
                    String translation = cursor.getString(cursor.getColumnIndexOrThrow("translation"));
                    int practicedCount = cursor.getInt(cursor.getColumnIndexOrThrow("practiced_count"));
                    // Is 1 only when the last test also fell within today; it is turned into a
                    // Boolean when stored.
                    int todayTested = cursor.getInt(cursor.getColumnIndexOrThrow("today_tested"));

                    boolean exist = false;
                    for (SparseArray<String> t : todayTrackers) {
                        if (word.equalsIgnoreCase(t.get(TRACKER_WORD)) || translation.equalsIgnoreCase(t.get(TRACKER_TRANSLATION))) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        SparseArray<String> trackers = new SparseArray<>();
                        trackers.put(TRACKER_WORD, word);
                        trackers.put(TRACKER_PHONETIC, cursor.getString(cursor.getColumnIndexOrThrow("phonetic")));
                        trackers.put(TRACKER_PRONUNCIATION, pronunciation);
                        trackers.put(TRACKER_TRANSLATION, translation);
                        todayTrackers.add(trackers);

                        // Appended only for kept rows, at the same position as the tracker just
                        // added.
                        todayPracticedCounts.add(practicedCount);
                        todayTestedFlags.add(todayTested == 1);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return todayTrackers;
    }

    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> result) {
        super.onPostExecute(result);
        // Hands over the two field lists filled in doInBackground along with the result.
        callback.onDone(result, todayPracticedCounts, todayTestedFlags);
    }

    interface Callback {
        void onDone(ArrayList<SparseArray<String>> todayPracticedTrackers, ArrayList<Integer> todayPracticedCounts, ArrayList<Boolean> todayTestedFlags);
    }

}
