/*
 * Signs a user in with an ID and password and, on success, stores the returned token and moves on
 * to MainActivity. Before inflating the layout, onCreate applies any saved language through
 * LocaleHelper and sets the layout direction from the resulting locale. The proceed listener
 * validates both fields, and login posts them as form parameters through a Volley queue. Both the
 * success and error callbacks hide the spinner and re-enable proceed before handling the reply.
 */
package com.jalmetor.mstoorfacility;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalmetor.mstoorfacility.Elements.PoppinsEditText;
import com.jalmetor.mstoorfacility.Pojos.User;
import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private PoppinsEditText jalmetorId, password;
    private LinearLayout proceed;
    private ProgressBar progressBar;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfigurations configurations = new AppConfigurations(this);
        // The locale is changed only when a non-empty language was saved; otherwise the current
        // locale stays in effect.
        if (configurations.getSelectedLanguage() != null && !TextUtils.isEmpty(configurations.getSelectedLanguage())) {
            LocaleHelper.setLocale(this, configurations.getSelectedLanguage());
        }

        // set Layout direction
        Locale locale = getResources().getConfiguration().locale;
        // The direction is pushed into the resources before setContentView, so the views inflated
        // next pick up the direction of the chosen locale.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.activity_login);

        jalmetorId = findViewById(R.id.jalmetorId);
        password = findViewById(R.id.password);
        proceed = findViewById(R.id.proceed);
        progressBar = findViewById(R.id.progressBar);
        requestQueue = Volley.newRequestQueue(this);

        proceed.setOnClickListener(v -> {
            // Fields are checked in order, and only the first empty one gets the error and focus.
            // A value of only spaces counts as empty, though the untrimmed text is what gets sent.
            String _jalmetorId = Objects.requireNonNull(jalmetorId.getText()).toString();
            if (TextUtils.isEmpty(_jalmetorId.trim())) {
                jalmetorId.setError(getString(R.string.dont_leave_this_field_empty));
                jalmetorId.requestFocus();
            } else {
                String _password = Objects.requireNonNull(password.getText()).toString();
                if (TextUtils.isEmpty(_password.trim())) {
                    password.setError(getString(R.string.dont_leave_this_field_empty));
                    password.requestFocus();
                } else {
                    login(_jalmetorId, _password);
                }
            }
        });
    }

    private void login(String _jalmetorId, String _password) {
        progressBar.setVisibility(View.VISIBLE);
        // One request at a time: proceed stays off until the reply.
        proceed.setEnabled(false);

        String url = "https://app-api-v1.merchant-service.example/api/merchants/users/sign-in";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                s -> {
                    progressBar.setVisibility(View.GONE);
                    proceed.setEnabled(true);
                    try {
                        JSONObject response = new JSONObject(s);
                        // Any success value other than "true" falls through with no message,
                        // leaving the user on this screen with proceed enabled again.
                        if (response.getString("success").equals("true")) {
                            String token = response.getString("token");

                            // Only the token from the reply is kept, and finish() removes this
                            // screen so back does not return to the login form.
                            User user = new User("", token);
                            SPM.getInstance(LoginActivity.this).loginUser(user);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(LoginActivity.this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressBar.setVisibility(View.GONE);
            proceed.setEnabled(true);
            // Only a 401 with a response is parsed, and its code field picks the message.
            // invalid-user and invalid-password both map to the same no-such-account text, so the
            // message does not say which part was wrong.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401 ) {
                try {
                    String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("code");
                    switch (code) {
                        case "invalid-user":
                        case "invalid-password":
                            Toast.makeText(LoginActivity.this, getString(R.string.no_such_account), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(LoginActivity.this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(LoginActivity.this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("jalmetor_id", _jalmetorId);
                params.put("password", _password);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

}
