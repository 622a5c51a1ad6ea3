/*
 * Holds the names and schema of the local SQLite database: the file name and version passed to
 * OpenDbHelper, and, for the my_word table, its column names, flag values and CREATE TABLE
 * statement. Screens build their SQL from these constants, so renaming a column here changes both
 * the schema and every query that uses the constant.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.provider.BaseColumns;

final class OpenDbContract {
    static final String DB_NAME = "open.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * OpenDbHelper.onUpgrade run on existing installs.
     */
    static final int DB_VERSION = 1;

    /**
     * Implementing BaseColumns supplies _ID, and COL_ID repeats the same "_id" name, a column
     * CursorAdapter requires in every cursor it is given.
     */
    static class MyWordTable implements BaseColumns {
        static final String TBL_NAME = "my_word";

        /**
         * _id is the autoincrement primary key, but updates and sync identify a row by the UNIQUE
         * (word, phonetic, translation, language_code) key declared at the end of
         * SQL_CREATE_TABLE; inserting a duplicate of those four values fails.
         */
        static final String COL_ID = "_id";
        static final String COL_WORD = "word";
        static final String COL_PHONETIC = "phonetic";
        static final String COL_PRONUNCIATION = "pronunciation";
        static final String COL_TRANSLATION = "translation";
        static final String COL_LANGUAGE_CODE = "language_code";
        static final String COL_FLAG = "flag";
        /**
         * Times are stored as TEXT. MyWordsActivity parses first_practiced_time with the pattern
         * yyyy-MM-dd HH:mm:ss, and unlike added_time that column may be null.
         */
        static final String COL_ADDED_TIME = "added_time";
        static final String COL_FIRST_PRACTICED_TIME = "first_practiced_time";
        /**
         * New rows default to a flag of 0 and to zero counts and scores, so a freshly added word
         * is listed and counts as never practiced, which makes it deletable.
         */
        static final String COL_PRACTICED_COUNT = "practiced_count";
        static final String COL_PRACTICED_PASS_COUNT = "practiced_pass_count";
        static final String COL_PRACTICED_EASY_COUNT = "practiced_easy_count";
        static final String COL_TESTED_COUNT = "tested_count";
        static final String COL_TESTED_PASS_COUNT = "tested_pass_count";
        static final String COL_LAST_PRACTICED_SCORE = "last_practiced_score";
        static final String COL_LAST_SECOND_PRACTICED_SCORE = "last_second_practiced_score";
        static final String COL_LAST_THIRD_PRACTICED_SCORE = "last_third_practiced_score";
        static final String COL_LAST_TESTED_SCORE = "last_tested_score";
        static final String COL_LAST_SECOND_TESTED_SCORE = "last_second_tested_score";
        static final String COL_LAST_THIRD_TESTED_SCORE = "last_third_tested_score";
        static final String COL_LAST_PRACTICED_TIME = "last_practiced_time";
        static final String COL_LAST_SECOND_PRACTICED_TIME = "last_second_practiced_time";
        static final String COL_LAST_THIRD_PRACTICED_TIME = "last_third_practiced_time";
        static final String COL_LAST_TESTED_TIME = "last_tested_time";
        static final String COL_LAST_SECOND_TESTED_TIME = "last_second_tested_time";
        static final String COL_LAST_THIRD_TESTED_TIME = "last_third_tested_time";

        /**
         * Values stored in COL_FLAG. The My Words list shows only FLAG_NORMAL rows, and deleting a
         * word sets FLAG_DELETED instead of removing the row.
         */
        static final int FLAG_NORMAL = 0;
        static final int FLAG_KNOWN = 1;
        static final int FLAG_REPORTED = 2;
        static final int FLAG_DELETED = 3;
        static final int FLAG_ENTRANCE_TEST = 4;

        // Table creation SQL statement
        static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + MyWordTable.TBL_NAME + "( " +
                MyWordTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                MyWordTable.COL_WORD + " TEXT NOT NULL, " +
                MyWordTable.COL_PHONETIC + " TEXT NOT NULL, " +
                MyWordTable.COL_PRONUNCIATION + " TEXT NOT NULL, " +
                MyWordTable.COL_TRANSLATION + " TEXT NOT NULL, " +
                MyWordTable.COL_LANGUAGE_CODE + " TEXT NOT NULL, " +
                MyWordTable.COL_FLAG + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_ADDED_TIME + " TEXT NOT NULL, " +
                MyWordTable.COL_FIRST_PRACTICED_TIME + " TEXT, " +
                MyWordTable.COL_PRACTICED_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_PRACTICED_PASS_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_PRACTICED_EASY_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_TESTED_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_TESTED_PASS_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_PRACTICED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_SECOND_PRACTICED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_THIRD_PRACTICED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_TESTED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_SECOND_TESTED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_THIRD_TESTED_SCORE + " INTEGER NOT NULL DEFAULT 0, " +
                MyWordTable.COL_LAST_PRACTICED_TIME + " TEXT, " +
                MyWordTable.COL_LAST_SECOND_PRACTICED_TIME + " TEXT, " +
                MyWordTable.COL_LAST_THIRD_PRACTICED_TIME + " TEXT, " +
                MyWordTable.COL_LAST_TESTED_TIME + " TEXT, " +
                MyWordTable.COL_LAST_SECOND_TESTED_TIME + " TEXT, " +
                MyWordTable.COL_LAST_THIRD_TESTED_TIME + " TEXT, " +
                "UNIQUE (" + MyWordTable.COL_WORD +
                ", " + MyWordTable.COL_PHONETIC +
                ", " + MyWordTable.COL_TRANSLATION +
                ", " + MyWordTable.COL_LANGUAGE_CODE + ") )";
    }
}
