/*
 * Shows the account screen. It fills a code-built container with either a sign-up and log-in
 * prompt or the logged-in user's name, plan label and a sync button, then checks the stored auth
 * key with the server. Identity fields live in the shared.identity preferences. renderIdentityInfo
 * reads them on every run and rebuilds the container from scratch, so each callback that changes
 * them (sync, logout, the server check) just calls it again. onCreate renders from the cached
 * values before calling checkLogin, so that content appears while the request is in flight. The
 * plan number from shared.getUpgradedPlan picks the label, its color, and whether the bottom
 * navigation is set up.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityActivity extends LocalizedBaseActivity {

    /**
     * The activity itself, kept so the anonymous listeners and callbacks below can build Intents
     * and Toasts with it.
     */
    Context    context;

    /**
     * Cleared and refilled by every call to renderIdentityInfo, so views added here never outlive
     * one render.
     */
    LinearLayout mainContainer;
    /**
     * Shown while a sync runs. Each render hides it again, which is how the success paths turn it
     * off.
     */
    ProgressBar progressBar;

    /**
     * Created in onCreate. It supplies the identity preferences and the plan, sync, login and
     * logout operations used throughout.
     */
    Shared shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);

        // Assigned before Shared is built and before any listener can run, since both depend on
        // it.
        context = IdentityActivity.this;
        shared  = new Shared(context);

        // Add back button
        ImageButton btBack = (ImageButton) findViewById(R.id.bt_back);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Ends this activity instead of starting a new one, returning to whatever screen
                // opened it.
                finish();
            }
        });

        // add an item to bottom navigation
        // ONLY if the plan is not the trial plan (-10)
        if (shared.getUpgradedPlan() != -10) {
            // Update the navigation bar
            BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
            // The navigation is made visible and wired up only in this branch. With plan -10 it
            // keeps whatever state the layout gives it.
            navigation.setVisibility(View.VISIBLE);
            // Selecting this screen's item before the listener is attached means the selection
            // itself does not trigger the listener's navigation.
            navigation.setSelectedItemId(R.id.action_identity);
            navigation.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener(context));
            Util.setBottomNavigationIconSpecialVisibility(context, shared, navigation);
            Util.setBottomNavigationIconSize(context, navigation);
            // The menu view is the navigation's first child. The identity item is looked up inside
            // it so its icon can be replaced after the generic icon visibility and size
            // adjustments above.
            BottomNavigationMenuView mainNavigationMenuView = (BottomNavigationMenuView) navigation.getChildAt(0);
            BottomNavigationItemView itemView = (BottomNavigationItemView) mainNavigationMenuView.findViewById(R.id.action_identity);
            itemView.setIcon(getResources().getDrawable(R.drawable.ic_user));
        }

        // Get the container
        mainContainer = (LinearLayout) findViewById(R.id.main_container);

        // Get the progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Render view
        renderIdentityInfo();

        // Check login
        checkLogin();
    }

    /**
     * Rebuilds the whole screen from the stored identity and plan. An empty auth_key selects the
     * logged-out layout (message, sign-up button, log-in link). Otherwise it shows the name and
     * plan plus exactly one action set: sync down and logout when nothing is pending, or sync up
     * when local changes exist. Callers re-invoke it after any state change instead of patching
     * individual views.
     */
    private void renderIdentityInfo()
    {
        // Clear the container
        mainContainer.removeAllViews();

        // Hide progress bar
        progressBar.setVisibility(View.GONE);

        // Render user information if logged in
        String authKey   = shared.identity.getString("auth_key", "");
        // Both reads default to "" when the key is absent. An empty auth_key is what marks the
        // user as logged out below.
        String username  = shared.identity.getString("username", "");
        // One plan number drives the label and color here and the account-required message in the
        // logged-out branch.
        int upgradedPlan = shared.getUpgradedPlan();

        // determine the plan
        int textColor;
        String planName;

        // Maps the plan code to a label and a color resource. For example, 6 gives "QUARTERLY"
        // with planPro, and 0 or any unlisted code gives "FREE" with planFree. Codes 5 to 8 and 30
        // all share the planPro color.
        switch (upgradedPlan) {
            case -10:
                planName = "TRIAL";
                textColor = R.color.planTrial;
                break;
            case -5:
                planName = "MINIMUM";
                textColor = R.color.planFree;
                break;
            case 10:
                planName = "PREMIUM";
                textColor = R.color.planPremium;
                break;
            case 20:
                planName = "ULTIMATE";
                textColor = R.color.planUltimate;
                break;
            case 30:
                planName = "PRO";
                textColor = R.color.planPro;
                break;
            case 5:
                planName = "MONTHLY";
                textColor = R.color.planPro;
                break;
            case 6:
                planName = "QUARTERLY";
                textColor = R.color.planPro;
                break;
            case 7:
                planName = "HALF YEARLY";
                textColor = R.color.planPro;
                break;
            case 8:
                planName = "YEARLY";
                textColor = R.color.planPro;
                break;
            default:
                planName = "FREE";
                textColor = R.color.planFree;
                break;
        }

        // layout params for row
        LinearLayout.LayoutParams lParamRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These row params are reused by every top-level row added in this method: wrap content,
        // with 20 dp above and below each row.
        lParamRow.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        // If auth_key is empty, we don't have the identity
        if (authKey.isEmpty()) {
            // Create TextView content
            TextView txtContent2 = new TextView(context);
            // Logged-out branch. The message view is added first so it sits above the sign-up
            // button and the log-in link.
            txtContent2.setLayoutParams(lParamRow);
            txtContent2.setGravity(Gravity.CENTER);
            txtContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            txtContent2.setTextColor(Color.parseColor("#888888"));
            mainContainer.addView(txtContent2);

            // Upgraded plans require an account; others are just invited to create one
            if (upgradedPlan != 0 && upgradedPlan != -5 && upgradedPlan != -10) {
                // Check the current upgradedPlan to determine the string
                int stringResourceId;

                // Codes 5 to 8 and 30 share the pro message, while 10 and 20 each have their own.
                switch(upgradedPlan) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 30:
                        stringResourceId = R.string.account_required_for_upgraded_pro;
                        break;
                    case 10:
                        stringResourceId = R.string.account_required_for_upgraded_premium;
                        break;
                    case 20:
                        stringResourceId = R.string.account_required_for_upgraded_ultimate;
                        break;
                    default:
                        stringResourceId = 0;
                        break;
                }

                // The resource is a format string whose placeholder takes planName. For example,
                // plan 20 inserts "ULTIMATE" into the ultimate message. The result is then parsed
                // as HTML so markup in the resource is rendered.
                String txtContent2StringBase = getResources().getString(stringResourceId);
                String txtContent2String = String.format(Locale.getDefault(), txtContent2StringBase, planName);

                // From API 24 on, the flag-taking fromHtml is used and the one-argument form is
                // deprecated. Older devices only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txtContent2.setText(Html.fromHtml(txtContent2String, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    // noinspection deprecation
                    txtContent2.setText(Html.fromHtml(txtContent2String));
                }
            } else {
                // Plans 0, -5 and -10 get the plain invitation to create an account instead of a
                // plan-specific message.
                txtContent2.setText(R.string.create_an_account_to_protect_your_data);
            }

            // Add signup button
            Button btnSignUp = new Button(context);
            btnSignUp.setLayoutParams(lParamRow);
            btnSignUp.setText(getResources().getString(R.string.action_create_an_account));
            btnSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    Intent intent = new Intent(context, SignUpActivity.class);
                    startActivity(intent);
                }
            });
            // Shared styling is applied before the button is added so it matches the other action
            // buttons.
            Styles.styleButton(context, btnSignUp);
            mainContainer.addView(btnSignUp);

            // Add link to direct to log in page
            TextView btnLogin = new TextView(context);
            btnLogin.setLayoutParams(lParamRow);
            btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            btnLogin.setTextColor(getResources().getColor(R.color.colorAccent));
            btnLogin.setPadding(
                    Util.dpToPx(context, 5), Util.dpToPx(context, 5),
                    Util.dpToPx(context, 5), Util.dpToPx(context, 5));
            SpannableString loginString = new SpannableString(getResources().getString(R.string.already_have_an_account));
            // The underline covers the whole text so the TextView reads as a link.
            loginString.setSpan(new UnderlineSpan(), 0, loginString.length(), 0);
            btnLogin.setText(loginString);
            // Set click
            TypedArray a =
                    obtainStyledAttributes(new int[] {
                            R.attr.selectableItemBackground
                    });
            // Uses the theme's selectable background so the text gives touch feedback. The
            // TypedArray is recycled right after its one read, as the framework requires.
            btnLogin.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            });
            mainContainer.addView(btnLogin);
        }
        else {
            // Create a new layout to store authentication information
            LinearLayout resultLayout = new LinearLayout(context);
            // Logged-in branch. The name and plan are grouped in a vertical sub-layout that is
            // added as a single row.
            resultLayout.setLayoutParams(lParamRow);
            resultLayout.setOrientation(LinearLayout.VERTICAL);
            mainContainer.addView(resultLayout);

            // Create TextView content
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 10 dp bottom margin separates the username from the plan label beneath it.
            lParam.setMargins(0, 0, 0, Util.dpToPx(context, 10));

            TextView txtUsername = new TextView(context);
            txtUsername.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            txtUsername.setGravity(Gravity.CENTER);
            txtUsername.setTypeface(txtUsername.getTypeface(), Typeface.BOLD);
            txtUsername.setText(username);
            txtUsername.setTextColor(Color.parseColor("#666666"));
            txtUsername.setLayoutParams(lParam);
            resultLayout.addView(txtUsername);

            TextView txtUpgradedPlan = new TextView(context);
            txtUpgradedPlan.setGravity(Gravity.CENTER);
            txtUpgradedPlan.setText(planName);
            // textColor holds a resource id, so it is resolved to an actual color here.
            txtUpgradedPlan.setTextColor(getResources().getColor(textColor));
            resultLayout.addView(txtUpgradedPlan);

            // If everything is synchronized, add the sync down button
            if (shared.allChangesSynchronized()) {
                // Add sync down button
                final Button btnSyncDown = new Button(context);
                // With nothing pending locally, only download and logout are offered. With pending
                // changes, the else branch offers only upload, so logout is not available here
                // while changes are unsynced.
                btnSyncDown.setLayoutParams(lParamRow);
                btnSyncDown.setText(getResources().getString(R.string.action_sync_down));
                Styles.styleButton(context, btnSyncDown);
                // The button is final so the error callback can re-enable it. On success no
                // re-enable is needed, because renderIdentityInfo replaces it with a new button.
                btnSyncDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View sender) {
                        // Show progressbar
                        progressBar.setVisibility(View.VISIBLE);

                        // Disable button
                        btnSyncDown.setEnabled(false);

                        // Perform sync down
                        shared.syncDown(new Shared.SyncDownCallback() {
                            // numberSynced is only reported in the toast. Re-rendering also hides
                            // the progress bar, since rendering begins by hiding it.
                            @Override
                            public void onSuccess(int numberSynced) {
                                // Show message
                                Toast.makeText(context, "Synced words: " + numberSynced, Toast.LENGTH_SHORT).show();

                                // Re-render
                                renderIdentityInfo();
                            }

                            @Override
                            public void onError(String err_msg) {
                                // The error path keeps the current views, so the progress bar and
                                // button state must be restored by hand.
                                Toast.makeText(context, "Sync error: " + err_msg, Toast.LENGTH_SHORT).show();

                                // Hide progressbar
                                progressBar.setVisibility(View.GONE);

                                // Enable button again
                                btnSyncDown.setEnabled(true);
                            }
                        });
                    }
                });
                mainContainer.addView(btnSyncDown);

                // Add logout button
                final Button btnLogout = new Button(context, null, android.R.attr.buttonBarButtonStyle);
                // The borderless button-bar style with small grey text makes logout less prominent
                // than the sync action above it.
                btnLogout.setLayoutParams(lParamRow);
                btnLogout.setText(getResources().getString(R.string.action_logout));
                btnLogout.setTextColor(Color.parseColor("#AAAAAA"));
                btnLogout.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                btnLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View sender) {
                        // Perform local logout
                        if (shared.logout()) {
                            // Re-direct to main activity
                            Intent intent = new Intent(context, MainActivity.class);
                            // Navigates to MainActivity only when shared.logout reports success.
                            // On failure the screen stays as it is.
                            startActivity(intent);
                        }
                    }
                });
                mainContainer.addView(btnLogout);
            } else {
                // Add sync up button
                final Button btnSyncUp = new Button(context);
                // Pending-changes branch. Uploading is the only action offered until the local
                // changes are synchronized.
                btnSyncUp.setLayoutParams(lParamRow);
                btnSyncUp.setText(getResources().getString(R.string.action_sync_up));
                Styles.styleButton(context, btnSyncUp);
                btnSyncUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View sender) {
                        // Show progressbar
                        progressBar.setVisibility(View.VISIBLE);

                        // Disable button
                        btnSyncUp.setEnabled(false);

                        // Perform sync up
                        shared.syncUp(new Shared.SyncUpCallback() {
                            // After a successful upload, a download follows. Both of its outcomes
                            // re-render, so the rebuilt screen reflects the new sync state and may
                            // now show the sync-down and logout buttons.
                            @Override
                            public void onSuccess() {
                                // Show message
                                Toast.makeText(context, "Backed up successfully", Toast.LENGTH_SHORT).show();

                                // Then sync down as well
                                shared.syncDown(new Shared.SyncDownCallback() {
                                    @Override
                                    public void onSuccess(int numberSynced) {
                                        // Re-render
                                        renderIdentityInfo();
                                    }

                                    @Override
                                    public void onError(String err_msg) {
                                        Toast.makeText(context, "Sync error: " + err_msg, Toast.LENGTH_SHORT).show();

                                        // Even when the download fails, the screen is re-rendered
                                        // so it reflects the state left by the successful upload.
                                        renderIdentityInfo();
                                    }
                                });
                            }

                            @Override
                            public void onError(String err_msg) {
                                // Upload failure leaves the views in place, so the progress bar is
                                // hidden and the button re-enabled by hand.
                                Toast.makeText(context, "Back up error: " + err_msg, Toast.LENGTH_SHORT).show();

                                // Hide progressbar
                                progressBar.setVisibility(View.GONE);

                                // Enable button again
                                btnSyncUp.setEnabled(true);
                            }
                        });
                    }
                });
                mainContainer.addView(btnSyncUp);
            }
        }
    }

    /**
     * Checks the cached auth key with the server and sends no request when logged out. A non-empty
     * err_code means the key was rejected: the user is logged out locally and, if that succeeds,
     * the sign-up prompt is rendered. Otherwise the returned profile overwrites the cached
     * identity fields and the screen is rendered again.
     */
    private void checkLogin()
    {
        // Get auth_key
        String authKey = shared.identity.getString("auth_key", "");

        // If auth_key is empty, we won't perform the login request to the server
        if (authKey.isEmpty()) {
            // Logged-out users already see the sign-up prompt from the first render, so there is
            // nothing to check.
            return;
        }

        // Check login with authKey
        shared.loginByAuthKey(context, authKey, new Shared.LoginCallback() {
            @Override
            public void onResponse(JSONObject response) {

                // getString, getJSONObject and getInt throw JSONException when a key is missing.
                // Such a response is reported by a toast and leaves the stored identity unchanged.
                try {
                    // Get server's response
                    String err_code = response.getString("err_code");
                    response.getString("err_msg");
                    JSONObject jObj = response.getJSONObject("data");

                    // "data" is read before this check, so even a rejection response must include
                    // it or the catch below runs.
                    if (! err_code.isEmpty()) {
                        if (shared.logout()) {
                            // Render the identity information
                            renderIdentityInfo();
                        }
                    } else {
                        // Parse the data
                        String auth_key   = jObj.getString("auth_key");
                        // All six fields are parsed before any is written, so a parse failure
                        // part-way through stores nothing.
                        String username   = jObj.getString("username");
                        String email      = jObj.getString("email");
                        String first_name = jObj.getString("first_name");
                        String last_name  = jObj.getString("last_name");
                        int    status     = jObj.getInt("status");

                        // Update user info
                        SharedPreferences.Editor editor = shared.identity.edit();
                        // The fields are written together and applied once, so a later render sees
                        // the whole refreshed identity.
                        if (editor != null) {
                            // Write the login information
                            editor.putString("auth_key", auth_key);
                            editor.putString("username", username);
                            editor.putString("email", email);
                            editor.putString("first_name", first_name);
                            editor.putString("last_name", last_name);
                            editor.putInt("status", status);
                            // Apply changes
                            editor.apply();
                        } else {
                            // unable to save login information
                            Toast.makeText(context, "Failed to save login session", Toast.LENGTH_LONG).show();
                        }

                        // Render the identity information
                        renderIdentityInfo();
                    }
                } catch (JSONException e) {
                    // The message is shown as-is. No re-render happens, so the screen keeps its
                    // cached content.
                    Toast.makeText(context, "ERR: "+ e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network failures only show a toast. The cached identity and the rendered screen
                // stay as they were.
                Toast.makeText(context, "ERR: "+ error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
