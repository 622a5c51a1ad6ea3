/*
 * Lets the user pick a time of day and schedules an exact wake-up broadcast to AlertReceiver for
 * it, or cancels that broadcast. The picker button shows TimePickerFragment, and the chosen time
 * arrives in onTimeSet, which updates the label and calls startAlarm. startAlarm and cancelAlarm
 * build identical PendingIntents (same receiver, request code 1). That match is what lets cancel
 * find the scheduled alarm, so the two must stay in step.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Calendar;

public class SetupNotificationActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_notification);

        mTextView = findViewById(R.id.textView);

        Button buttonTimePicker = findViewById(R.id.button_timepicker);
        buttonTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment timePicker = new TimePickerFragment();
                timePicker.show(getSupportFragmentManager(), "time picker");
            }
        });

        Button buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm();
            }
        });
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Uses today's date with the picked hour and minute. Seconds are zeroed, but milliseconds
        // keep the current value.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);

        // The label shows only the short time, so moving the alarm to tomorrow inside startAlarm
        // does not change it.
        updateTimeText(c);
        startAlarm(c);
    }

    private void updateTimeText(Calendar c) {
        String timeText = "Alarm set for: ";
        timeText += DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());

        mTextView.setText(timeText);
    }

    private void startAlarm(Calendar c) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager == null) {
            Toast.makeText(this, "Your device not support alarm manager", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AlertReceiver.class);

        // Request code 1 and the same intent must match cancelAlarm, or cancel would not find this
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);

        // A time already passed today moves to tomorrow. For example, picking 07:30 at 09:00
        // schedules the alarm for 07:30 the next day.
        if (c.before(Calendar.getInstance())) {
            c.add(Calendar.DATE, 1);
        }

        // From Marshmallow on, setExactAndAllowWhileIdle fires exactly even in idle mode. From
        // KitKat, setExact is needed because set became inexact. Older versions use set, which is
        // exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        }
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager == null) {
            Toast.makeText(this, "Your device not support alarm manager", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AlertReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);

        // Removes any alarm whose intent matches this one, and relabels the screen even if none
        // was set.
        alarmManager.cancel(pendingIntent);
        mTextView.setText("Alarm canceled");
    }
}
