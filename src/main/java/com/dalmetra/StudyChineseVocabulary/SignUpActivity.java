/*
 * Runs the account sign-up screen. If shared.identity already holds an auth key, it shows an
 * already-logged-in notice and opens IdentityActivity. Otherwise it checks the form locally and
 * POSTs email, password and native language code as JSON through the RequestSingleton queue. A
 * successful reply's credentials are written to shared.identity, a trial upgrade may be queued as
 * a sync change, and synchronize() then syncs before opening MainActivity. The progress bar and
 * the disabled submit button mark a request in flight; the error-code, JSON-failure and
 * network-error paths of signUp() undo both.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends LocalizedBaseActivity {

    /**
     * Holds the activity so the anonymous listeners and callbacks below can pass it as a Context,
     * where a bare this would mean the listener object.
     */
    Context context = this;
    Shared shared;
    TextView alertAlreadyLoggedIn;
    LinearLayout mainContent;
    TextView syncWithAccountWarning;
    EditText emailField;
    EditText passwordField;
    EditText passwordRetypedField;
    Button submitButton;
    TextView feedback;
    Button linkLogin;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Initialize
        shared = new Shared(context);

        setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        alertAlreadyLoggedIn = (TextView) findViewById(R.id.alert_already_logged_in);
        // signUp() writes auth_key on success, so a non-empty value means a session is already
        // stored and the form is replaced by the notice.
        String authKey = shared.identity.getString("auth_key", "");
        if (!authKey.isEmpty()) {
            mainContent.setVisibility(View.GONE);
            alertAlreadyLoggedIn.setVisibility(View.VISIBLE);
            Intent intent = new Intent(context, IdentityActivity.class);
            startActivity(intent);
            // Returning here skips finding and wiring the remaining views, so in this state
            // emailField, submitButton and the other form fields stay null and no form handler is
            // attached.
            return;
        }

        // Find view elements
        syncWithAccountWarning = (TextView) findViewById(R.id.sync_with_account_warning);
        emailField = (EditText) findViewById(R.id.email_field);
        passwordField = (EditText) findViewById(R.id.password_field);
        passwordRetypedField = (EditText) findViewById(R.id.password_retyped_field);
        feedback = (TextView) findViewById(R.id.feedback);
        submitButton = (Button) findViewById(R.id.submit_button);
        linkLogin = (Button) findViewById(R.id.link_login);

        // Set appropriate typeface to password fields
        passwordField.setTypeface(emailField.getTypeface());
        passwordRetypedField.setTypeface(emailField.getTypeface());

        // Set text to submit button
        submitButton.setText(getResources().getString(R.string.action_sign_up));

        // A non-empty string from the local checks is shown in feedback and no request is sent; an
        // empty one starts signUp().
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String error = getClientFormError();
                if (error.isEmpty()) {
                    signUp();
                } else {
                    feedback.setText(error);
                    feedback.setVisibility(View.VISIBLE);
                }
            }
        });

        linkLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }
        });

        // Show alert if there are unsynced changes in shared preferences
        if (!shared.allChangesSynchronized()) {
            // synchronize() checks allChangesSynchronized() again after sign-up and pushes pending
            // changes with syncUp before syncing down.
            syncWithAccountWarning.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Add up (back) button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() can return null, so the up button is enabled only when an action
        // bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Makes the toolbar's up arrow act exactly like the back button; returning true reports the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns the localized message of the first failing check, or an empty string when the form
     * may be sent. Order matters: an empty email with mismatched passwords reports only the
     * required-field message.
     */
    private String getClientFormError() {
        String email = emailField.getText().toString().trim();
        // The password is trimmed only for the emptiness check, so "  " counts as empty. The
        // retyped copy must match the untrimmed text that signUp() sends.
        String password = passwordField.getText().toString();
        String passwordRetyped = passwordRetypedField.getText().toString();

        if (email.isEmpty() || password.trim().isEmpty()) {
            return getResources().getString(R.string.form_email_password_required);
        }
        if (!password.equals(passwordRetyped)) {
            return getResources().getString(R.string.passwords_not_match);
        }
        // Being part of form checking, an offline user with a valid form sees this message inline
        // rather than a Volley error toast.
        if (!Util.getIsNetworkAvailable(context)) {
            return getResources().getString(R.string.no_internet_connection);
        }
        return "";
    }

    /**
     * Returns right after queueing the request; every later UI change happens in the Volley
     * listeners.
     */
    private void signUp() {
        feedback.setText("");
        feedback.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Disabling submit while the request is pending stops repeated taps from sending duplicate
        // sign-ups.
        submitButton.setEnabled(false);

        JSONObject data = new JSONObject();
        try {
            data.put("email", emailField.getText().toString());
            data.put("password", passwordField.getText().toString());
            data.put("lang", shared.getNativeLanguageCode());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://api.vocab-app.example/api/user/sign-up/", data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString and getJSONObject throw JSONException on a missing key, so
                            // err_code, err_msg and data must all be present even in an error
                            // reply; otherwise the catch below toasts the exception and unlocks
                            // the form.
                            String errCode = response.getString("err_code");
                            String errMsg = response.getString("err_msg");
                            JSONObject respData = response.getJSONObject("data");

                            // A non-empty err_code means the server refused; its err_msg is shown
                            // inline and the form is unlocked for another try.
                            if (!errCode.isEmpty()) {
                                feedback.setText(errMsg);
                                feedback.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                submitButton.setEnabled(true);
                                return;
                            }

                            // Get credential data
                            String authKey = respData.getString("auth_key");
                            // All credential fields are read before the editor is touched, so a
                            // reply missing any one of them throws and no partial session is
                            // stored.
                            String username = respData.getString("username");
                            String email = respData.getString("email");
                            String firstName = respData.getString("first_name");
                            String lastName = respData.getString("last_name");
                            int status = respData.getInt("status");

                            // Save credential data to shared preference
                            SharedPreferences.Editor editor = shared.identity.edit();
                            if (editor != null) {
                                editor.putString("auth_key", authKey);
                                editor.putString("username", username);
                                editor.putString("email", email);
                                editor.putString("first_name", firstName);
                                editor.putString("last_name", lastName);
                                editor.putInt("status", status);
                                // apply() writes to disk in the background but updates the
                                // in-memory preferences at once, so later reads of shared.identity
                                // already see the new auth_key.
                                editor.apply();

                                // Create sync changes if user registered with Trial plan
                                createUpgradedSyncChangesIfTrialPlan();

                                // Synchronize
                                synchronize();
                            } else {
                                // Without an editor nothing is saved; the user is told so and sent
                                // to MainActivity without any sync.
                                Toast.makeText(context, "Failed to save login session", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(context, MainActivity.class);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, "ERR: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and error HTTP statuses arrive here as a VolleyError;
                        // the form is unlocked for a retry.
                        Toast.makeText(context, "ERR: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        submitButton.setEnabled(true);
                    }
                });

            // Queueing is the last step in the try, so a JSONException while building data skips
            // it and no request is sent.
            RequestSingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }

    /**
     * While using app with trial plan, create sync data for this upgrade so the account can be synchronized with trial plan data.
     */
    private void createUpgradedSyncChangesIfTrialPlan() {
        int upgradedPlan = shared.getUpgradedPlan();
        // -10 is the trial plan
        if (upgradedPlan == -10) {
            try {
                // The change is shaped as {"upgraded": {plan, billing_payload, upgraded_time}}
                // before being handed to addSyncChanges.
                JSONObject upgradedSync = new JSONObject();
                upgradedSync.put("plan", upgradedPlan);
                upgradedSync.put("billing_payload", shared.getUpgradedBillingPayload());
                upgradedSync.put("upgraded_time", shared.getUpgradedTime());
                JSONObject syncChanges = new JSONObject();
                syncChanges.put("upgraded", upgradedSync);
                shared.addSyncChanges(syncChanges);
            } catch (JSONException e) {
                // A failure here is only toasted; the sign-up success path still goes on to
                // synchronize().
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after credentials are saved: with pending changes it pushes them with syncUp and then
     * pulls with syncDown, otherwise it only pulls. Success of the final syncDown opens
     * MainActivity; any failure toasts the message and opens IdentityActivity.
     */
    private void synchronize() {
        // createUpgradedSyncChangesIfTrialPlan() runs just before this call, so any change it
        // added is in place when this check is made.
        if (shared.allChangesSynchronized()) {
            // No unsaved changes, just do a sync-down
            shared.syncDown(new Shared.SyncDownCallback() {
                @Override
                public void onSuccess(int numberSynced) {
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(context, "Sync-down failed: " + errorMessage, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(context, IdentityActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // There are unsaved changes, do sync-up first
            shared.syncUp(new Shared.SyncUpCallback() {
                @Override
                public void onSuccess() {
                    // syncDown starts only from syncUp's success callback, so local changes reach
                    // the account before server data is pulled.
                    shared.syncDown(new Shared.SyncDownCallback() {
                        @Override
                        public void onSuccess(int numberSynced) {
                            progressBar.setVisibility(View.GONE);
                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                        }
                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(context, "Sync-down failed: " + errorMessage, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            Intent intent = new Intent(context, IdentityActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                @Override
                public void onError(String errorMessage) {
                    // When sync-up fails, sync-down is skipped; the session saved by signUp()
                    // stays in place.
                    Toast.makeText(context, "Sync-up failed: " + errorMessage, Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(context, IdentityActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
