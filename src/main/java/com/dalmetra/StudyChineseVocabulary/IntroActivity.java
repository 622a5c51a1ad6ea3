/*
 * Shows three intro texts computed from the daily word count. On the button press it opens the
 * screen named by the launching Intent's "nextActivity" extra. Along the way it passes on a step
 * counter and up to two later screen names, each moved up one position per hop: "nextActivity2"
 * becomes the next screen's "nextActivity", and "nextActivity3" becomes its "nextActivity2". This
 * lets one Intent queue a chain of screens.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class IntroActivity extends LocalizedBaseActivity {

    Context context;
    Shared shared;

    /**
     * Zero means no step sequence is running. Any value above 0 is incremented before being handed
     * on.
     */
    private int step                    = 0;
    /**
     * Stays null when the extra is missing or names an unrecognized screen, and then the button
     * does nothing.
     */
    private Class nextActivityClass     = null;
    private String followingActivity    = null;
    private String followingActivity2   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        context = IntroActivity.this;
        shared  = new Shared(context);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String nextActivity = extras.getString("nextActivity");
            if (nextActivity != null) {
                // Only "SelectTopics" and "Main" are recognized. Any other name leaves the target
                // unset.
                switch (nextActivity) {
                    case "SelectTopics":
                        nextActivityClass = SelectTopicsActivity.class;
                        break;
                    case "Main":
                        nextActivityClass = MainActivity.class;
                        break;
                }
            }
            // Keeps the current 0 when the Intent has no "step" extra.
            step                = extras.getInt("step", step);
            followingActivity   = extras.getString("nextActivity2");
            followingActivity2  = extras.getString("nextActivity3");
        }

        TextView txtIntro1  = (TextView) findViewById(R.id.intro_1);
        TextView txtIntro2  = (TextView) findViewById(R.id.intro_2);
        TextView txtIntro3  = (TextView) findViewById(R.id.intro_3);
        Button btnAwesome   = (Button) findViewById(R.id.btn_awesome);

        // Get numbers of daily words
        int numWords = shared.getDailyNumWords();
        // A month is taken as 30 days. For example, 20 daily words give 600 per month and 7200 per
        // year in the third text.
        final int numWordsPerMonth = numWords * 30;

        String strIntro1 = String.format(Locale.getDefault(), getResources().getString(R.string.intro_1), numWords);
        // The second text shows twice the daily count, so 20 daily words display as 40.
        String strIntro2 = String.format(Locale.getDefault(), getResources().getString(R.string.intro_2), numWords * 2);
        String strIntro3 = String.format(Locale.getDefault(), getResources().getString(R.string.intro_3), numWordsPerMonth, numWordsPerMonth * 12);

        txtIntro1.setText(strIntro1);
        txtIntro2.setText(strIntro2);
        txtIntro3.setText(strIntro3);

        btnAwesome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                if (nextActivityClass != null) {
                    Intent intent = new Intent(context, nextActivityClass);
                    // If a step sequence is in progress, pass the next step along
                    if (step > 0) {
                        // For example, an incoming step of 2 reaches the next screen as 3.
                        intent.putExtra("step", step + 1);
                    }
                    // If the following Activity is defined, we will add the definition here to pass along
                    if (followingActivity != null) {
                        // The shifted names are only attached when present, so a chain ends once
                        // they run out.
                        intent.putExtra("nextActivity", followingActivity);
                    }
                    if (followingActivity2 != null) {
                        intent.putExtra("nextActivity2", followingActivity2);
                    }
                    startActivity(intent);
                }
            }
        });
    }
}
