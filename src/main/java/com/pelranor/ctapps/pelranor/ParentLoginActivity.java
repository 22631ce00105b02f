/*
 * attemptLogin checks that both fields are filled, shows the progress layout and POSTs email,
 * password and role as form parameters to user/login. On success, the reply's "data" object
 * becomes a User whose id, names, email and image path, plus this screen's role, are saved to
 * default preferences before onLoggedIn runs. On failure the progress is hidden and the server's
 * error text goes on the password field. Subclasses set role in their constructor and override
 * onLoggedIn to open their own home.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import models.User;

import utility.ErrorHandler;

/**
 * Logs a parent in, keeps the session in the default preferences and opens the parent's home.
 * DriverLoginActivity does the same for drivers.
 */
public class ParentLoginActivity extends AppCompatActivity {

    // the role this screen logs in: 1 parent, 2 driver
    protected int role = 1;
    private EditText txtEmail;
    private EditText txtPassword;
    /**
     * Covers the form while a request is out. It is shown before login and hidden in both reply
     * handlers.
     */
    private LinearLayout progessBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtEmail = (EditText) findViewById(R.id.txtLoginEmail);
        txtPassword = (EditText) findViewById(R.id.txtLoginPassword);
        progessBarLayout = (LinearLayout) findViewById(R.id.layoutProgressBar);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // Old errors are cleared first, so a corrected field stops showing its message.
        txtEmail.setError(null);
        txtPassword.setError(null);
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        // Email is checked first: with both fields empty, only the email field gets the error and
        // focus.
        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(getString(R.string.error_field_required));
            txtEmail.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            txtPassword.setError(getString(R.string.error_field_required));
            txtPassword.requestFocus();
        } else {
            showProgress(true);
            login(email, password);
        }
    }

    private void login(final String email, final String password) {
        String loginUrl = getString(R.string.apiUrl) + "user/login";
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgress(false);
                        Gson gson = new GsonBuilder().create();
                        // The user sits under the top-level "data" key, as in {"data":{...}}, and
                        // Gson then maps that object to User.
                        JsonObject userJsonObject = new JsonParser().parse(response).getAsJsonObject().getAsJsonObject("data");
                        User user = gson.fromJson(userJsonObject, User.class);

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        // These keys form the session that other screens read; InvoicesFragment,
                        // for example, takes the parent id from "userId".
                        editor.putInt("userId", user.getId());
                        editor.putString("firstname", user.getFirstname());
                        editor.putString("lastname", user.getLastname());
                        editor.putString("email", user.getEmail());
                        editor.putString("profileImage", user.getProfileImagePath());
                        // The stored role is this screen's, not one from the reply, so a driver
                        // login stores 2.
                        editor.putInt("role", role);
                        // apply writes to disk in the background, but the in-memory preferences
                        // already hold the values when onLoggedIn runs.
                        editor.apply();
                        onLoggedIn(user);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showProgress(false);
                        volleyError.printStackTrace();
                        NetworkResponse response = volleyError.networkResponse;
                        // A timeout or a lost connection gives no networkResponse, so the user
                        // sees only the progress layout disappear.
                        if (response != null && response.data != null) {
                            // The body is decoded with the platform default charset, and
                            // ErrorHandler.trimMessage picks out its "error" entry. A null result
                            // leaves the form without a message.
                            String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                            if (errorMsg != null) {
                                txtPassword.setError(errorMsg);
                                txtPassword.requestFocus();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> loginMapParams = new HashMap<String, String>();
                loginMapParams.put("email", email);
                loginMapParams.put("password", password);
                loginMapParams.put("role", String.valueOf(role));
                return loginMapParams;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest, "Login");
    }

    protected void onLoggedIn(User user) {
        // finish takes the login off the back stack, so back from the home screen doesn't return
        // to it.
        startActivity(new Intent(this, ParentHomeActivity.class));
        finish();
    }

    private void showProgress(boolean isProgress) {
        progessBarLayout.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }
}
