/*
 * Shows a progress summary for the words stored under the native language code from Shared. It has
 * three parts: a title with the number of words practised at least once, a pie chart of
 * last-practice scores, and a 20-day grid marking the days on which words were first practised.
 * onCreate opens one readable database and starts three AsyncTasks. Each task queries the my_word
 * table off the main thread and fills its view in onPostExecute. The tasks share
 * processingTaskCount, and whichever finishes last hides the progress bar. One button opens
 * MyWordsActivity and the back button finishes the activity.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DashboardActivity extends LocalizedBaseActivity {

    Context context;
    Shared shared;
    /**
     * Readable database opened once in onCreate and used by all three background tasks.
     */
    SQLiteDatabase openRdb;
    String nativeLanguageCode;
    LinearLayout mainContainer;
    ProgressBar progressBar;
    PieChart pieChart;
    Button btMyWords;
    GridLayout gridDays;
    TextView tvTitle;
    /**
     * Number of dashboard tasks still running. Each onPostExecute decrements it on the main
     * thread, so no locking is needed, and the task that brings it to zero hides the progress bar.
     */
    int processingTaskCount;

    /**
     * Table and column names spliced into the raw SQL below. cPTime1 and cPScore1 refer to the
     * most recent practice, and cPFirst to the first one.
     */
    final String table = "my_word";
    final String cPFirst = "first_practiced_time";
    final String cPTime1 = "last_practiced_time";
    final String cPScore1 = "last_practiced_score";
    /**
     * Every count query below keeps only rows where this flag is 0.
     */
    final String cFlag = "flag";
    final String cLang = "language_code";
    final String cAddedTime = "added_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        context = this;
        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();
        setupBackButton();
        OpenDbHelper dbHelper = new OpenDbHelper(context);
        openRdb = dbHelper.getReadableDatabase();
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btMyWords = (Button) findViewById(R.id.bt_my_words);
        pieChart = (PieChart) findViewById(R.id.pie_chart);
        gridDays = (GridLayout) findViewById(R.id.grid_days);

        // Must equal the number of tasks started below. A higher value would leave the progress
        // bar showing forever, and a lower one would hide it before all views are filled.
        processingTaskCount = 3;
        progressBar.setVisibility(View.VISIBLE);

        setTitle();
        drawPieChart();
        drawGridDays();

        btMyWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyWordsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupBackButton() {
        ImageButton bt = (ImageButton) findViewById(R.id.bt_back);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Counts unflagged words in the native language whose first practice time is set, then shows
     * the count in the title through the learned_num_words format string.
     */
    private void setTitle() {
        //get the number of learned words
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Keeps its default of 0 when the cursor is null or has no row, so the title then
            // shows zero.
            int numWords = 0;
            @Override
            protected Void doInBackground(Void... params) {
                String sql = "SELECT count(*) num_words " +
                        "FROM " + table + " " +
                        "WHERE " + cFlag + " = 0 " +
                        "AND " + cPFirst + " NOT NULL " +
                        "AND " + cLang + " = ?";
                String[] whereArgs = {nativeLanguageCode};
                Cursor cursor = openRdb.rawQuery(sql, whereArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        numWords = cursor.getInt(cursor.getColumnIndexOrThrow("num_words"));
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                tvTitle.setText(String.format(Locale.getDefault(), getResources().getString(R.string.learned_num_words), numWords));
                // Shared countdown: only the last of the three tasks to finish hides the progress
                // bar.
                processingTaskCount--;
                if (processingTaskCount == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }

    /**
     * Splits words that have a last practice time by their last score: 3 counts as fluent, 2 as
     * not fluent yet and 1 as hard. Any other score falls into no slice.
     */
    private void drawPieChart() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int easyCount = 0;
            int passCount = 0;
            int hardCount = 0;
            @Override
            protected Void doInBackground(Void... params) {
                // Conditional sums return all three counts in a single row and a single pass. For
                // example, last scores of 3, 3 and 1 give easy 2, pass 0 and hard 1.
                String sql = "SELECT " +
                        "sum(case when " + cPScore1 + " = 3 then 1 else 0 end) AS easy_count," +
                        "sum(case when " + cPScore1 + " = 2 then 1 else 0 end) AS pass_count," +
                        "sum(case when " + cPScore1 + " = 1 then 1 else 0 end) AS hard_count " +
                        "FROM " + table + " " +
                        "WHERE " + cFlag + " = 0 " +
                        "AND " + cLang + " = ? " +
                        "AND " + cPTime1 + " NOT NULL";
                String[] whereArgs = {nativeLanguageCode};
                Cursor cursor = openRdb.rawQuery(sql, whereArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        easyCount = cursor.getInt(cursor.getColumnIndexOrThrow("easy_count"));
                        passCount = cursor.getInt(cursor.getColumnIndexOrThrow("pass_count"));
                        hardCount = cursor.getInt(cursor.getColumnIndexOrThrow("hard_count"));
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Entry order must match the color order below: fluent takes the positive color,
                // not fluent yet the primary color, and hard the negative color.
                List<PieEntry> entries = new ArrayList<>();
                entries.add(new PieEntry(easyCount, getResources().getString(R.string.fluent)));
                entries.add(new PieEntry(passCount, getResources().getString(R.string.not_fluent_yet)));
                entries.add(new PieEntry(hardCount, getResources().getString(R.string.hard)));
                PieDataSet dataSet = new PieDataSet(entries, "");
                List<Integer> colors = new ArrayList<>();
                colors.add(getResources().getColor(R.color.colorPositive));
                colors.add(getResources().getColor(R.color.colorPrimary));
                colors.add(getResources().getColor(R.color.colorNegative));
                dataSet.setColors(colors);
                dataSet.setValueTextColor(Color.WHITE);
                dataSet.setValueTextSize(13);
                // A slice with value 0 gets an empty label, so nothing is drawn on it. Other
                // slices show their count through the num_words format, with the float value cast
                // back to int.
                dataSet.setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        if (value > 0) {
                            return String.format(Locale.getDefault(), getResources().getString(R.string.num_words), (int) value);
                        }
                        return "";
                    }
                });
                PieData data = new PieData(dataSet);
                pieChart.setData(data);
                // Entry labels, description and legend are all turned off, leaving only the
                // per-slice counts around a transparent hole.
                pieChart.setDrawEntryLabels(false);
                pieChart.getDescription().setEnabled(false);
                pieChart.getLegend().setEnabled(false);
                pieChart.setHoleColor(Color.TRANSPARENT);
                pieChart.invalidate();

                pieChart.setVisibility(View.VISIBLE);

                processingTaskCount--;
                if (processingTaskCount == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }

    /**
     * Builds a 10 by 2 grid of circles for today and the 19 days before it, newest first. Each
     * circle is marked by whether any word was first practised that day.
     */
    private void drawGridDays() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // Per-day word counts, filled from index 0 (today) backwards. Days before the earliest
            // added word get no entry, so this list covers only a leading run of the days list.
            ArrayList<Integer> entries = new ArrayList<>();
            // Day-of-month numbers for all 20 days, used as the circle labels.
            ArrayList<Integer> days = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // One pattern serves both for parsing added_time and for formatting the BETWEEN
                // bounds. Because this format sorts lexicographically in time order, SQL string
                // comparison matches date order.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                //get the earliest word's time
                String sql = "SELECT " + cAddedTime + " FROM " + table + " " +
                        "ORDER BY " + cAddedTime + " ASC " +
                        "LIMIT 1";
                Cursor cursor = openRdb.rawQuery(sql, null);
                Date earliestTime = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String strTime = cursor.getString(cursor.getColumnIndexOrThrow(cAddedTime));
                        try {
                            // Truncated to the start of its day, so the whole day of the earliest
                            // word still counts as in range.
                            earliestTime = Util.getStartOfDay(format.parse(strTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                }

                Date curTime = new Date();
                final int THRESHOLD = 20;
                for (int i = 0; i < THRESHOLD; i++) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(curTime);
                    // Calendar is lenient by default, so a day of month of zero or below rolls
                    // back into the previous month. On March 5 of a non-leap year, i = 7 sets day
                    // -2, which resolves to February 26, seven days earlier.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - i);
                    Date time = calendar.getTime();

                    // Added before the skip below, so days always ends up with 20 entries for the
                    // grid.
                    days.add(time.getDate());

                    if (earliestTime != null) {
                        // time keeps the current time of day, so the day holding the earliest word
                        // is never before its start and is still queried. Since the loop walks
                        // backwards in time, once one day is skipped all later ones are skipped
                        // too.
                        if (time.before(earliestTime)) {
                            continue;
                        }
                    }

                    String strStartTime = format.format(Util.getStartOfDay(time));
                    String strEndTime = format.format(Util.getEndOfDay(time));

                    // Counts unflagged native-language words whose first practice falls between
                    // the start and end of that calendar day.
                    String sql1 = "SELECT count(*) num_words " +
                            " FROM " + table +
                            " WHERE " + cFlag + " = 0" +
                            " AND " + cLang + " = ?" +
                            " AND " + cPFirst + " NOT NULL" +
                            " AND " + cPFirst + " BETWEEN ? AND ?";
                    String whereArgs[] = {nativeLanguageCode, strStartTime, strEndTime};
                    Cursor cursor1 = openRdb.rawQuery(sql1, whereArgs);
                    if (cursor1 != null) {
                        if (cursor1.moveToFirst()) {
                            int numWords = cursor1.getInt(cursor1.getColumnIndexOrThrow("num_words"));
                            entries.add(numWords);
                        }
                        cursor1.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //calculate dimension of the grid
                int contentWidth = gridDays.getWidth() - gridDays.getPaddingLeft() - gridDays.getPaddingRight();
                // One percent of the usable width becomes the margin on every side of each cell.
                int margin = contentWidth / 100;

                gridDays.setColumnCount(10);
                gridDays.setRowCount(2);
                int col = 0, row = 0;
                // Fills row 0 from left to right with today back to nine days ago, then wraps to
                // row 1 for the other ten days.
                for (int i = 0; i < 20; i++) {
                    if (col == 10) {
                        row++;
                        col = 0;
                    }

                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    // Cell side is a tenth of the width minus both side margins. With contentWidth
                    // 1000, the margin is 10 and the side is 100 - 20 = 80, so a cell plus its
                    // left and right margins fills exactly a tenth.
                    params.width = params.height = Math.round(((float) contentWidth / 10) - (float) (margin * 20) / 10);
                    params.topMargin = margin;
                    params.leftMargin = margin;
                    params.bottomMargin = margin;
                    params.rightMargin = margin;
                    params.setGravity(Gravity.CENTER);
                    //set column and row spec
                    GridLayout.Spec colSpec = GridLayout.spec(col);
                    GridLayout.Spec rowSpec = GridLayout.spec(row);
                    params.columnSpec = colSpec;
                    params.rowSpec = rowSpec;

                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    textView.setBackgroundResource(R.drawable.selector_circle_day);
                    textView.setText(String.valueOf(days.get(i)));
                    // Only queried days have a count. Those days are enabled and are activated
                    // when at least one word was first practised that day. Days before the
                    // earliest word are disabled, and selector_circle_day decides how each state
                    // looks.
                    if (i < entries.size()) {
                        textView.setEnabled(true);
                        textView.setActivated(entries.get(i) > 0);
                    } else {
                        textView.setEnabled(false);
                    }
                    textView.setLayoutParams(params);
                    gridDays.addView(textView);
                    col++;
                }

                gridDays.setVisibility(View.VISIBLE);
                processingTaskCount--;
                if (processingTaskCount == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        task.execute();
    }
}
