package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens and tasks.
 */
class Util {
    /**
     * JVM system property that points the app's servers at another base URL, such as
     * "http://127.0.0.1:8080". Unset, every URL stays as written.
     */
    static final String SERVER_PROPERTY = "app.server";

    /**
     * A fixed 24 hours; getNumDaysElapsed rounds to absorb days of other lengths.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A vertical, horizontally centred board that fills the width of the screen's main container.
     */
    static LinearLayout createBoardLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = dpToPx(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    static boolean getIsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Gives every child that is not gone the width of the widest one, then shows them all.
     */
    static void makeAllChildrenHaveSameWidthAndVisible(LinearLayout layout) {
        int maxWidth = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Gone children are skipped in both passes: neither measured, widened nor shown.
            if (child.getVisibility() == View.GONE) continue;
            // Reset to wrap_content before measuring, so a width set by an earlier call does not
            // become the new maximum.
            child.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            child.getLayoutParams().width = maxWidth;
            // Invisible children are made visible here once they have the common width.
            child.setVisibility(View.VISIBLE);
            child.requestLayout();
        }
    }

    static Date getStartOfDay(Date date) {
        return atTimeOfDay(date, 0, 0, 0, 0);
    }

    static Date getEndOfDay(Date date) {
        // The last millisecond of the same day.
        return atTimeOfDay(date, 23, 59, 59, 999);
    }

    private static Date atTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        // Uses the default time zone, so day bounds are local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    /**
     * Calendar days from the given "yyyy-MM-dd HH:mm:ss" time to today: 0 on the same day.
     */
    static int getNumDaysElapsed(String time) throws ParseException {
        // Parsed in the default time zone; a time not in this format throws ParseException.
        Date date = new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.getDefault()).parse(time);
        long from = getStartOfDay(date).getTime(), to = getStartOfDay(new Date()).getTime();
        // Rounding rather than truncating absorbs days of 23 or 25 hours at clock changes: 23 h /
        // 24 h = 0.96 rounds to 1 day.
        return (int) Math.round((double) (to - from) / DAY_MILLIS);
    }

    /**
     * Shows every item's label, and gives the identity item the upgrade icon while the trial
     * plan sends that item to the upgrade screen.
     */
    static void setBottomNavigationIconSpecialVisibility(Context context, Shared shared, BottomNavigationView navigation) {
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        navigation.getMenu().findItem(R.id.action_identity).setIcon(
                shared.getUpgradedPlan() == Shared.PLAN_TRIAL ? R.drawable.ic_upgrade : R.drawable.ic_user);
    }

    static void setBottomNavigationIconSize(Context context, BottomNavigationView navigation) {
        navigation.setItemIconSize(dpToPx(context, 26));
    }

    /**
     * Points a URL of the app's servers at the server that the SERVER_PROPERTY names, if any.
     */
    static String toServerUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    /**
     * The URL of the word's audio in the chosen human voice.
     */
    static String getWordPronUri(Context context, String word, String pronunciation) {
        String voice = new Shared(context).getHumanVoice();
        // The path depends on the chosen voice and the pronunciation only.
        return toServerUrl("https://audio.vocab-service.example/pron/" + voice + "/" + pronunciation);
    }

    static void setHtml(TextView textView, String html) {
        // FROM_HTML_MODE_LEGACY from Android 7 keeps the older one-argument parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else textView.setText(Html.fromHtml(html));
    }

    static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    static ImageButton createQuestionSpeechButton(Context context) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_play);
        int size = dpToPx(context, 64);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(0, 0, 0, dpToPx(context, 20));
        button.setLayoutParams(layoutParams);
        return button;
    }

    /**
     * Puts next in current's place in the same parent; next slides in from offset px to the right
     * and fades in over durationMs.
     */
    static void changeBoardAnimated(Context context, ViewGroup current, ViewGroup next, int durationMs, float offset) {
        // current must have a parent and next must have none, or addView throws; next takes
        // current's index, so sibling order is kept.
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        parent.removeView(current);
        parent.addView(next, index);
        // Starts offset and transparent, then animates to its place at full opacity.
        next.setTranslationX(offset);
        next.setAlpha(0);
        next.animate().translationX(0).alpha(1).setDuration(durationMs);
    }
}
