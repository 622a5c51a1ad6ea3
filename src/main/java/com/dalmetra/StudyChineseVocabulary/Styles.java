/*
 * Static helpers that give widgets built in code one consistent look: background selectors, text
 * colour selectors, gravity, SP text sizes and bold weight. Padding, margins, minimum widths and
 * line spacing are passed through Util.dpToPx. The three button helpers share padding, minimum
 * width and line spacing and differ only in background and text colour selectors.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Styles {
    /**
     * Replaces the radio indicator with a transparent drawable, so the checked state shows only
     * through the selector background; the text is centred at 18 sp.
     */
    static void styleRadioButton(Context context, RadioButton radioButton) {
        radioButton.setBackgroundResource(R.drawable.selector_radio_button);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setPadding(
                Util.dpToPx(context, 10),
                Util.dpToPx(context, 12),
                Util.dpToPx(context, 10),
                Util.dpToPx(context, 12)
        );
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        radioButton.setGravity(Gravity.CENTER);
    }

    /**
     * Casts every child to RadioButton, so the group must hold only RadioButtons or a
     * ClassCastException is thrown. Each child gets fresh layout params of full width and wrapped
     * height. With three buttons the top margins come out as 0, 10 and 10, passed through
     * Util.dpToPx.
     */
    static void styleRadioGroup(Context context, RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            styleRadioButton(context, radioButton);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
            );
            if (i > 0) {
                // Set margin top 10 dp to RadioButtons except the first one
                layoutParams.setMargins(0, Util.dpToPx(context, 10), 0,0);
            }
            radioButton.setLayoutParams(layoutParams);
        }
    }

    static void styleEditText(Context context, EditText editText) {
        editText.setGravity(Gravity.CENTER);
        editText.setBackgroundResource(R.drawable.selector_edit_text);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    }

    /**
     * Padding is 20 horizontally and 5 vertically, and the minimum width 150, each through
     * Util.dpToPx. setLineSpacing adds that extra spacing with a multiplier of 1, so wrapped
     * labels keep their normal line height plus the extra.
     */
    static void styleButton(Context context, Button button) {
        button.setBackgroundResource(R.drawable.selector_button_background);
        button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_button_text_color));
        button.setPadding(
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5),
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5)
        );
        button.setMinWidth(Util.dpToPx(context, 150));
        // Add line spacing
        button.setLineSpacing(Util.dpToPx(context, 5), 1);
    }

    /**
     * Same metrics as styleButton, with the white background and its own text colour selector.
     */
    static void styleButtonWhite(Context context, Button button) {
        button.setBackgroundResource(R.drawable.selector_button_white);
        button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_button_white_text_color));
        button.setPadding(
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5),
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5)
        );
        button.setMinWidth(Util.dpToPx(context, 150));
        // Add line spacing
        button.setLineSpacing(Util.dpToPx(context, 5), 1);
    }

    /**
     * Same metrics as styleButton, with the accent background but styleButton's text colour
     * selector.
     */
    static void styleButtonAccent(Context context, Button button) {
        button.setBackgroundResource(R.drawable.selector_button_accent);
        button.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_button_text_color));
        button.setPadding(
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5),
                Util.dpToPx(context, 20),
                Util.dpToPx(context, 5)
        );
        button.setMinWidth(Util.dpToPx(context, 150));
        // Add line spacing
        button.setLineSpacing(Util.dpToPx(context, 5), 1);
    }

    /**
     * setTypeface(getTypeface(), BOLD) keeps the view's current font family and only makes it
     * bold; the colour comes from the colorPrimary resource.
     */
    static void styleQuestion(final Context context, TextView textView) {
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    static void styleIntroTitle(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setTextColor(Color.parseColor("#AAAAAA"));
        textView.setGravity(Gravity.CENTER);
    }

    static void styleHintTitle(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.parseColor("#A0A0A0"));
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Same bold 23 sp centred layout as styleQuestion, but in Color.GRAY instead of the primary
     * colour.
     */
    static void styleResultTitle(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextColor(Color.GRAY);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Sets size, weight and gravity only, so the text keeps whatever colour the view already has.
     */
    static void styleSmallResultTitle(final Context context, TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
    }

    static void styleResultDetail(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.GRAY);
        textView.setGravity(Gravity.CENTER);
    }
}
