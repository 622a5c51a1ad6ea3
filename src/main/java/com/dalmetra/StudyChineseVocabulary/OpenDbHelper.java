/*
 * Opens the local database named in OpenDbContract at its declared version and creates the my_word
 * table when the file is first created.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class OpenDbHelper extends SQLiteOpenHelper {
    public OpenDbHelper(Context context) {
        super(context, OpenDbContract.DB_NAME, null, OpenDbContract.DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(OpenDbContract.MyWordTable.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
