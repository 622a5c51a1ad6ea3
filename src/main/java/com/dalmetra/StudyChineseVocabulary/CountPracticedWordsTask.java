/*
 * Runs one count query on a database the caller has already opened, in the background, and passes
 * the number to the callback on the main thread. The native language code is read from Shared in
 * the constructor, so a later change does not affect a task that already exists.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Counts my words in the native language that have been practiced at least once, today included.
 */
public class CountPracticedWordsTask extends AsyncTask<Void, Void, Integer> {

    private SQLiteDatabase openRdb;
    private String nativeLanguageCode;
    private Callback callback;

    interface Callback {
        void onDone(int numWords);
    }

    /**
     * The caller keeps ownership of openRdb; this task neither opens nor closes it.
     */
    public CountPracticedWordsTask(Context context, SQLiteDatabase openRdb, Callback callback) {
        this.openRdb = openRdb;
        this.callback = callback;
        nativeLanguageCode = new Shared(context).getNativeLanguageCode();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int numWords = 0;
        // Counts my_word rows with flag 0, a practiced_count above 0 and the native language code.
        // count(*) gives 0 when no row matches.
        String sql = "SELECT count(*) num_words " +
                "FROM my_word " +
                "WHERE flag = 0 " +
                "AND 0 < practiced_count " +
                "AND ? = language_code";
        String whereArgs[] = {nativeLanguageCode};

        Cursor cursor = openRdb.rawQuery(sql, whereArgs);
        // A null cursor or an empty result leaves numWords at 0.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                numWords = cursor.getInt(cursor.getColumnIndexOrThrow("num_words"));
            }
            cursor.close();
        }

        return numWords;
    }

    @Override
    protected void onPostExecute(Integer numWords) {
        super.onPostExecute(numWords);
        callback.onDone(numWords);
    }
}
