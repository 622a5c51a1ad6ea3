/*
 * Shows the daily reminder layout; the activity adds no behaviour beyond inflating it.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SetDailyReminderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_daily_reminder);
    }
}
