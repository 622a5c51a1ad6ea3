/*
 * Opens data.db from the app assets via SQLiteAssetHelper and forces a re-copy from assets when
 * the version rises.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

class DataDbHelper extends SQLiteAssetHelper {

    DataDbHelper(Context context){
        super(context, DataDbContract.DB_NAME, null, DataDbContract.DB_VERSION);
        setForcedUpgrade();
    }

}
