package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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

/**
 * Email and password login. On success it stores the returned identity, synchronizes words, then
 * opens the main screen.
 */
public class LoginActivity extends LocalizedBaseActivity {

    Context context;

    LinearLayout mainContent;
    TextView     alertAlreadyLoggedIn;
    TextView     syncWithAccountWarning;
    EditText     emailField;
    EditText     passwordField;
    TextView     feedback;
    Button       submitButton;
    Button       linkSignUp;
    TextView     linkForgotPassword;
    ProgressBar  progressBar;

    Shared shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = LoginActivity.this;
        shared  = new Shared(context);

        // Setup the app bar
        setupToolbar();

        // Get view objects to manipulate them later
        progressBar          = (ProgressBar) findViewById(R.id.progress_bar);
        mainContent          = (LinearLayout) findViewById(R.id.main_content);
        alertAlreadyLoggedIn = (TextView) findViewById(R.id.alert_already_logged_in);

        // Check to see if User is already logged in
        String authKey = shared.identity.getString("auth_key", "");
        // A user with a stored key is sent to the identity screen. The form setup below is
        // skipped, so the later fields stay null in that case.
        if (! authKey.isEmpty()) {
            // There is no need to display the string
            mainContent.setVisibility(View.GONE);
            // Display a string telling that User is already logged in
            alertAlreadyLoggedIn.setVisibility(View.VISIBLE);
            // Re-direct User to Identity Page
            Intent intent = new Intent(context, IdentityActivity.class);
            startActivity(intent);
            return;
        }

        // Get view objects
        syncWithAccountWarning = (TextView) findViewById(R.id.sync_with_account_warning);
        emailField             = (EditText) findViewById(R.id.email_field);
        passwordField          = (EditText) findViewById(R.id.password_field);
        feedback               = (TextView) findViewById(R.id.feedback);
        submitButton           = (Button) findViewById(R.id.submit_button);
        linkSignUp             = (Button) findViewById(R.id.link_sign_up);
        linkForgotPassword     = (TextView) findViewById(R.id.link_forgot_password);

        // Re-fix password Typeface back to Normal
        passwordField.setTypeface(emailField.getTypeface());

        // Update submitButton text
        submitButton.setText(getResources().getString(R.string.action_login));

        // Add Click submitButton action handler
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                String formError = getClientFormError();
                if (formError.isEmpty()) {
                    login();
                } else {
                    feedback.setText(formError);
                    feedback.setVisibility(View.VISIBLE);
                }
            }
        });

        // Open the sign-up page
        linkSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                Intent intent = new Intent(context, SignUpActivity.class);
                startActivity(intent);
            }
        });

        // Make links in linkForgotPassword clickable
        linkForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

        // Warn User if there are local changes not yet synchronized
        if (! shared.allChangesSynchronized()) {
            // Tells the user before login that local changes exist. Login then uploads them before
            // downloading.
            syncWithAccountWarning.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        // Toolbar
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            // enable the back button in the app bar
            ab.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns an empty string when the form can be submitted; otherwise it returns the message to
     * show. The check only trims the text, but login sends the untrimmed values.
     */
    private String getClientFormError()
    {
        // Get inputted email and password
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // Check email and password first
        if (email.isEmpty() || password.isEmpty()) {
            return getResources().getString(R.string.form_email_password_required);
        } else if (! Util.getIsNetworkAvailable(context)) {
            return getResources().getString(R.string.no_internet_connection);
        }

        return  "";
    }

    /**
     * The progress bar and disabled button stay in place until a result arrives. Every failure
     * path hides the bar and re-enables the button.
     */
    private void login()
    {
        // Reset the feedback
        feedback.setText("");
        feedback.setVisibility(View.GONE);

        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Disable submitButton
        submitButton.setEnabled(false);

        // Perform authentication
        // Create data object to send to server
        JSONObject objBody = new JSONObject();
        try {
            // The email is sent under the "username" key.
            objBody.put("username", emailField.getText().toString());
            objBody.put("password", passwordField.getText().toString());
            objBody.put("lang", shared.getNativeLanguageCode());

            // Request a json response from the provided URL
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "https://api.vocab-service.example/api/user/log-in/", objBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Get server's response
                                String err_code = response.getString("err_code");
                                String err_msg = response.getString("err_msg");
                                JSONObject jObj = response.getJSONObject("data");

                                if (! err_code.isEmpty()) {
                                    // Display error to user
                                    feedback.setText(err_msg);
                                    feedback.setVisibility(View.VISIBLE);
                                    // Hide progress bar
                                    progressBar.setVisibility(View.GONE);
                                    // Re-enable submitButton
                                    submitButton.setEnabled(true);
                                } else {
                                    // Parse the data
                                    String auth_key = jObj.getString("auth_key");
                                    String username = jObj.getString("username");
                                    String email = jObj.getString("email");
                                    String first_name = jObj.getString("first_name");
                                    String last_name = jObj.getString("last_name");
                                    int status = jObj.getInt("status");

                                    // Update user info
                                    SharedPreferences.Editor editor = shared.identity.edit();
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

                                        // Now, we synchronize the changes
                                        synchronize();
                                    } else {
                                        // unable to save login information
                                        Toast.makeText(context, "Failed to save login session", Toast.LENGTH_LONG).show();
                                        // Show Identity activity
                                        Intent intent = new Intent(context, IdentityActivity.class);
                                        // Here the session was not saved, yet the identity screen
                                        // is still opened, and it will show the logged-out view.
                                        startActivity(intent);
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(context, "ERR: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                // Hide progress bar and re-enable submit button
                                progressBar.setVisibility(View.GONE);
                                submitButton.setEnabled(true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "ERR: " + error.getMessage(), Toast.LENGTH_LONG).show();
                            // Hide progress bar and re-enable submit button
                            progressBar.setVisibility(View.GONE);
                            submitButton.setEnabled(true);
                        }
                    }
            );

            // Add jsonObjReq to HTTP request queue
            RequestSingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        } catch (JSONException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            // Hide progress bar and re-enable submit button
            progressBar.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Pulls the account's words after login and uploads pending local changes first. Any sync
     * failure leads to the identity screen, where the user can retry.
     */
    private void synchronize()
    {
        // All changes are synchronized, so only sync down
        if (shared.allChangesSynchronized()) {
            // Start sync down
            shared.syncDown(new Shared.SyncDownCallback() {
                @Override
                public void onSuccess(int numberSynced) {
                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);

                    // Re-direct User to Main Page
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onError(String err_msg) {
                    Toast.makeText(context, "Sync-down failed: " + err_msg, Toast.LENGTH_LONG).show();

                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);

                    // Re-direct User to Identity Page
                    Intent intent = new Intent(context, IdentityActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // Upload local changes first, then sync down
            shared.syncUp(new Shared.SyncUpCallback() {
                @Override
                public void onSuccess() {
                    // Start synchronizing
                    shared.syncDown(new Shared.SyncDownCallback() {
                        @Override
                        public void onSuccess(int numberSynced) {
                            // Hide progress bar
                            progressBar.setVisibility(View.GONE);

                            // Re-direct User to Main Page
                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(String err_msg) {
                            Toast.makeText(context, "Sync-down failed: " + err_msg, Toast.LENGTH_LONG).show();

                            // Hide progress bar
                            progressBar.setVisibility(View.GONE);

                            // Re-direct User to Identity Page
                            Intent intent = new Intent(context, IdentityActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void onError(String err_msg) {
                    Toast.makeText(context, "Sync-up failed: " + err_msg, Toast.LENGTH_LONG).show();

                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);

                    // Re-direct User to Identity Page
                    Intent intent = new Intent(context, IdentityActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
