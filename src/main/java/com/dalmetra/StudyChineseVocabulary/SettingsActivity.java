/*
 * Builds the settings screen in code rather than from layout XML. onCreate stacks a
 * native-language area, a preferred-topics area, a daily-word-count area and a contact area, with
 * dividers between them, into a container taken from the layout. The language and topics areas
 * start empty and are filled by background tasks that read the stored selection from Shared and
 * look up display names in the DataDbHelper database. Each task decrements the shared
 * processingTaskCount when it finishes, and the progress bar is hidden once both have reported.
 * Tapping an editable area opens a selection activity with a "nextActivity" extra of "Settings".
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends LocalizedBaseActivity {
    Context context;

    Shared shared;

    LinearLayout mainContainer;
    ProgressBar progressBar;

    // use to hide progressBar
    int processingTaskCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        context = this;
        // Both this line and the one above must run before setupNavigation and the render methods,
        // since all of them build views or read preferences through these two fields.
        shared = new Shared(context);

        setupNavigation();

        mainContainer = findViewById(R.id.main_container);
        progressBar = findViewById(R.id.progress_bar);

        // Set to 2 because exactly two render calls below (topics and native language) each start
        // an AsyncTask whose onPostExecute decrements this counter. Adding or removing an async
        // loader means changing this number, or the bar hides too early or never. onPostExecute
        // runs on the main thread, so the decrements do not race.
        processingTaskCount = 2;
        progressBar.setVisibility(View.VISIBLE);

        // The order of these addView calls is the top-to-bottom order on screen. Every area except
        // the last is followed by a divider.
        mainContainer.addView(renderNativeLanguageArea());
        mainContainer.addView(renderDivider());

        mainContainer.addView(renderTopicsArea());
        mainContainer.addView(renderDivider());

        mainContainer.addView(renderDailyNumWordsArea());
        mainContainer.addView(renderDivider());

        mainContainer.addView(renderAboutArea());
    }

    private void setupNavigation() {
        final BottomNavigationView navigation = findViewById(R.id.navigation);
        // The settings item is marked selected before the listener is attached on the next line,
        // so this call is made without that listener in place.
        navigation.setSelectedItemId(R.id.action_settings);
        navigation.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener(context));
        Util.setBottomNavigationIconSpecialVisibility(context, shared, navigation);
        Util.setBottomNavigationIconSize(context, navigation);

        // The cast assumes the navigation view's first child is its menu view. The settings item's
        // icon is then swapped for the cog drawable after Util has adjusted the icons.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        BottomNavigationItemView itemView = menuView.findViewById(R.id.action_settings);
        itemView.setIcon(getResources().getDrawable(R.drawable.ic_cog));
    }

    private View renderDivider() {
        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // The divider is full width and 1 dp tall, converted to pixels for the current screen
        // density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(context ,1));
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * Shows the stored daily word count. A tap opens one of two selection screens, chosen by the
     * paid-version flag.
     */
    private LinearLayout renderDailyNumWordsArea() {
        LinearLayout area = createAreaLayout(true);

        TextView title = createTitleView(true);
        title.setText(R.string.daily_num_words);
        area.addView(title);

        // The count is read once, when the area is built. num_words is a format string filled with
        // the number using the device's default locale.
        String text = String.format(Locale.getDefault(), getResources().getString(R.string.num_words), shared.getDailyNumWords());
        TextView info = createInfoView(false);
        info.setText(text);
        area.addView(info);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);
        info.setLayoutParams(layoutParams);

        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;

                // When isCompulsoryPaidVersion is true, the no-billing variant of the selection
                // screen is opened; otherwise the regular one is.
                if (shared.isCompulsoryPaidVersion()) {
                    intent = new Intent(context, SelectDailyNumWordsNoBillingActivity.class);
                } else {
                    intent = new Intent(context, SelectDailyNumWordsActivity.class);
                }

                // Every selection screen opened from this class gets the same "nextActivity" value
                // of "Settings".
                intent.putExtra("nextActivity", "Settings");
                startActivity(intent);
            }
        });

        return area;
    }

    /**
     * Non-clickable area holding a horizontal radio group with the choices "US" and "UK". The
     * button whose text equals shared.getHumanVoice() starts checked. A new choice is saved
     * locally and queued as a sync change.
     */
    private LinearLayout renderHumanVoiceArea() {
        LinearLayout area = createAreaLayout(false);

        TextView title = createTitleView(false);
        title.setText(R.string.pronunciation);
        area.addView(title);

        String[] human_voices = new String[]{"US", "UK"};

        RadioGroup rgHumVoice = new RadioGroup(context);
        rgHumVoice.setOrientation(RadioGroup.HORIZONTAL);
        area.addView(rgHumVoice);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);
        rgHumVoice.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParamsRadio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsRadio.setMargins(0, 0, Util.dpToPx(context, 20), 0);

        for (String human_voice: human_voices) {
            RadioButton radioButton = createRadioButton();
            radioButton.setText(human_voice);
            rgHumVoice.addView(radioButton);
            radioButton.setLayoutParams(layoutParamsRadio);

            // The initial check is made before the listener at the next step is attached, so
            // restoring the stored value does not re-save it or queue a sync change.
            if (shared.getHumanVoice().equals(human_voice)) {
                radioButton.setChecked(true);
            }
        }

        rgHumVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id belongs to a RadioButton created here. Its label text ("US" or
                // "UK") is the value that gets stored.
                RadioButton selectedRadioButton = findViewById(checkedId);
                String newHumanVoice = selectedRadioButton.getText().toString();
                shared.setHumanVoice(newHumanVoice);

                try {
                    // add change to syncChanges
                    JSONObject value = new JSONObject();
                    // The queued change has the shape {"setting": {"human_voice": "UK"}} when UK
                    // is picked.
                    value.put("human_voice", newHumanVoice);
                    JSONObject settingObject = new JSONObject();
                    settingObject.put("setting", value);

                    shared.addSyncChanges(settingObject);

                } catch (JSONException e) {
                    // setHumanVoice has already run by this point, so a JSON failure still keeps
                    // the local choice; only the sync entry is lost, and the message is shown in a
                    // toast.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        return area;
    }

    /**
     * Clickable area listing the preferred topic names. Tapping it opens SelectTopicsActivity.
     */
    private LinearLayout renderTopicsArea() {
        final LinearLayout area = createAreaLayout(true);

        TextView title = createTitleView(true);
        title.setText(R.string.preferred_topics);
        area.addView(title);

        final TextView tvTopics = createInfoView(false);
        // Long topic lists are cut to two lines, with an ellipsis at the end.
        tvTopics.setMaxLines(2);
        tvTopics.setEllipsize(TextUtils.TruncateAt.END);
        area.addView(tvTopics);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);
        tvTopics.setLayoutParams(layoutParams);

        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectTopicsActivity.class);
                intent.putExtra("nextActivity", "Settings");
                startActivity(intent);
            }
        });

        // The area is returned with empty text; pullTopicsFromStorage fills it later, on the main
        // thread.
        pullTopicsFromStorage(tvTopics);

        return area;
    }

    private void pullTopicsFromStorage(final TextView tvTopics) {
        // Runs on a background thread: it reads the stored topic ids, queries their names, and
        // replaces each name with its translation in the native language when one exists.
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> topicNames = new ArrayList<>();

                // pull selected topic ids from storage
                ArrayList<Integer> topicIds = shared.getTopicIds();

                // Builds one "?" placeholder per id, with the matching bound arguments. For ids
                // [3, 7, 12], strIds becomes "?,?,?" and strArgs becomes {"3","7","12"}. With no
                // ids the list is empty, no rows are expected, and the screen shows
                // no_topics_selected.
                String strIds = "";
                String[] strArgs = new String[topicIds.size()];
                for (int i = 0; i < topicIds.size(); i++) {
                    strArgs[i] = topicIds.get(i).toString();

                    if (strIds.length() > 0) {
                        strIds += ",";
                    }
                    strIds += "?";
                }

                // pull topic names from DB
                DataDbHelper dataDbHelper = new DataDbHelper(context);
                SQLiteDatabase db = dataDbHelper.getReadableDatabase();
                // The ids go in as bound arguments, not as text in the SQL. The query has no ORDER
                // BY, so names come back in whatever order SQLite returns, which may differ from
                // the stored id order.
                String strQuery = "SELECT name, translations FROM topic WHERE _id IN (" + strIds + ")";
                Cursor cursor = db.rawQuery(strQuery, strArgs);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String topicName = cursor.getString(cursor.getColumnIndex("name"));
                            String translations = cursor.getString(cursor.getColumnIndex("translations"));

                            String topicNameInNativeLanguage = null;
                            try {
                                JSONObject translationsJsonObj = new JSONObject(translations);
                                // translations is a JSON object keyed by language code. If parsing
                                // fails or the native code is missing, getString throws, the stack
                                // trace is printed, and the row's plain name column is used
                                // instead.
                                topicNameInNativeLanguage = translationsJsonObj.getString(shared.getNativeLanguageCode());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (topicNameInNativeLanguage != null) {
                                topicName = topicNameInNativeLanguage;
                            }

                            topicNames.add(topicName);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                // The database is opened and closed within each task run.
                db.close();

                return topicNames;
            }

            @Override
            protected void onPostExecute(ArrayList<String> topicNames) {
                super.onPostExecute(topicNames);

                // Shares the counter with the native-language task; whichever finishes second
                // hides the bar.
                processingTaskCount--;
                if (processingTaskCount == 0) {
                    progressBar.setVisibility(View.GONE);
                }

                if (topicNames.size() == 0) {
                    tvTopics.setText(getResources().getString(R.string.no_topics_selected));
                    return;
                }

                // Joins the names with ", ", so ["A", "B"] becomes "A, B".
                String output = "";
                for (String topicName: topicNames) {
                    if (output.length() > 0) {
                        output += ", ";
                    }

                    output += topicName;
                }

                tvTopics.setText(output);
            }
        }.execute();
    }

    /**
     * Clickable area that shows the native language name. Tapping it opens
     * SelectNativeLanguageActivity.
     */
    private LinearLayout renderNativeLanguageArea() {
        final LinearLayout area = createAreaLayout(true);

        TextView title = createTitleView(true);
        title.setText(R.string.your_native_language);
        area.addView(title);

        final TextView tvNativeLanguage = createInfoView(false);
        area.addView(tvNativeLanguage);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);
        tvNativeLanguage.setLayoutParams(layoutParams);

        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectNativeLanguageActivity.class);
                intent.putExtra("nextActivity", "Settings");
                startActivity(intent);
            }
        });

        // Fills the text asynchronously, like the topics area, and takes part in the same progress
        // count.
        pullNativeLanguageFromStorage(tvNativeLanguage);

        return area;
    }

    private void pullNativeLanguageFromStorage(final TextView tvNativeLanguage) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty when no language row matches the stored code, so the info line is
                // then blank.
                String languageName = "";

                String languageCode = shared.getNativeLanguageCode();

                // pull language name from DB
                DataDbHelper dataDbHelper = new DataDbHelper(context);
                SQLiteDatabase db = dataDbHelper.getReadableDatabase();
                // Looks up the display name for the stored language code. LIMIT 1 stops after the
                // first match.
                String strQuery = "SELECT name, code FROM language WHERE code = ? LIMIT 1";
                Cursor cursor = db.rawQuery(strQuery, new String[]{languageCode});

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        languageName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    }
                    cursor.close();
                }
                db.close();

                return languageName;
            }

            @Override
            protected void onPostExecute(String languageName) {
                super.onPostExecute(languageName);

                processingTaskCount--;
                if (processingTaskCount == 0) {
                    progressBar.setVisibility(View.GONE);
                }

                tvNativeLanguage.setText(languageName);
            }
        }.execute();
    }

    /**
     * Clickable title-only area. A tap opens SetDailyReminderActivity with the same "nextActivity"
     * extra.
     */
    private LinearLayout renderDailyReminderArea() {
        LinearLayout area = createAreaLayout(true);

        TextView title = createTitleView(true);
        title.setText(getResources().getString(R.string.daily_learning_reminder));
        area.addView(title);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);

        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetDailyReminderActivity.class);
                intent.putExtra("nextActivity", "Settings");
                startActivity(intent);
            }
        });

        return area;
    }

    /**
     * Non-clickable contact block listing a website and an email line, plus a phone line only when
     * the native language code is "vi".
     */
    private LinearLayout renderAboutArea() {
        LinearLayout area = createAreaLayout(false);

        TextView title = createTitleView(false);
        title.setText(getResources().getString(R.string.contact_title));
        area.addView(title);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Util.dpToPx(context, 10), 0, 0);

        LinearLayout contact = new LinearLayout(context);
        contact.setOrientation(LinearLayout.VERTICAL);
        contact.setLayoutParams(layoutParams);
        area.addView(contact);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(0, Util.dpToPx(context, 5), 0, 0);

        // The contact lines are selectable, so their text can be copied.
        TextView website = createSmallInfoView(true);
        website.setText(getResources().getString(R.string.contact_website));
        website.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_globe, 0, 0, 0);
        website.setCompoundDrawablePadding(Util.dpToPx(context, 6));
        // The website, email and phone rows all share one params object, giving each a 5 dp top
        // margin.
        website.setLayoutParams(itemLayoutParams);
        contact.addView(website);

        TextView email = createSmallInfoView(true);
        email.setText(getResources().getString(R.string.contact_email));
        email.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
        email.setCompoundDrawablePadding(Util.dpToPx(context, 6));
        email.setLayoutParams(itemLayoutParams);
        contact.addView(email);

        if (shared.getNativeLanguageCode().equals("vi")) {
            TextView phone = createSmallInfoView(true);
            phone.setText(getResources().getString(R.string.contact_phone));
            phone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, 0, 0);
            phone.setCompoundDrawablePadding(Util.dpToPx(context, 6));
            phone.setLayoutParams(itemLayoutParams);
            contact.addView(phone);
        }

        return area;
    }

    /**
     * Every area gets 20 dp padding on all sides. isClickable only picks the background; tap
     * handling comes from the caller's setOnClickListener.
     */
    private LinearLayout createAreaLayout(boolean isClickable) {
        LinearLayout area = new LinearLayout(context);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setPadding(Util.dpToPx(context, 20), Util.dpToPx(context, 20), Util.dpToPx(context, 20), Util.dpToPx(context, 20));

        if (isClickable) {
            // Resolves the theme's selectableItemBackground to a drawable resource for touch
            // feedback. A missing attribute yields 0, which clears the background. recycle
            // releases the TypedArray and must come after the id is read.
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            int resId = a.getResourceId(0, 0);
            area.setBackgroundResource(resId);
            a.recycle();
        }

        return area;
    }

    /**
     * Titles use 18 sp text. Editable ones carry the yellow edit icon on the right, with 10 dp
     * spacing.
     */
    TextView createTitleView(boolean hasEditIcon) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        if (hasEditIcon) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_yellow, 0);
            tv.setCompoundDrawablePadding(Util.dpToPx(context, 10));
        }

        return tv;
    }

    /**
     * Shared style for secondary text: gray, 14 sp, vertically centred.
     */
    TextView createInfoView(boolean isSelectable) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.parseColor("#888888"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextIsSelectable(isSelectable);

        return tv;
    }

    /**
     * Same as createInfoView but at 12 sp. The size is set after the 14 sp default, so it wins.
     */
    TextView createSmallInfoView(boolean isSelectable) {
        TextView tv = createInfoView(isSelectable);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        return tv;
    }

    RadioButton createRadioButton() {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        radioButton.setTextColor(Color.parseColor("#888888"));

        // set color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // States are matched in order. The first entry (not checked) gives gray, and the
            // second (checked) gives the accent colour.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},  // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{
                            Color.parseColor("#999999"),
                            getResources().getColor(R.color.colorAccent)
                    }
            );
            radioButton.setButtonTintList(colorStateList);
            radioButton.invalidate();
        }

        return radioButton;
    }
}
