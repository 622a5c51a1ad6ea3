/*
 * Shows a time-picker dialog preset to the current time, in 24-hour mode when the device uses it.
 * The chosen time goes to the host activity, which must implement
 * TimePickerDialog.OnTimeSetListener or the cast throws ClassCastException.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int hour;
        int minute;

        // Get current time
        final Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY yields 0 to 23 whatever the display mode; the 24-hour flag changes only how
        // the dialog shows it.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(
                getActivity(),
                R.style.TimePickerTheme,
                (TimePickerDialog.OnTimeSetListener) getActivity(),
                hour, minute,
                DateFormat.is24HourFormat(getActivity())
        );
    }
}
