/*
 * Collects the current password and a confirmed new one, validates them locally, then posts them
 * with the stored user token to the password-update endpoint through this fragment's Volley queue.
 * Validation stops at the first failing field, which takes focus and shows an error. On success a
 * prompt appears whose buttons both close this form. A 401 error body is read for a code that
 * either signs the user out or flags the current password, and the progress dialog is dismissed in
 * both callbacks.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalmetor.mstoorfacility.Elements.PoppinsEditText;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePassword extends Fragment {

    private ImageView back;
    private LinearLayout proceed;
    private PoppinsEditText currentPassword, newPassword, confirmNewPassword;

    private Context context;
    private RequestQueue requestQueue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        requestQueue = Volley.newRequestQueue(context);

        currentPassword = view.findViewById(R.id.currentPassword);
        newPassword = view.findViewById(R.id.newPassword);
        confirmNewPassword = view.findViewById(R.id.confirmNewPassword);

        proceed = view.findViewById(R.id.proceed);
        back = view.findViewById(R.id.back);

        proceed.setOnClickListener(view1 -> {
            String _currentPassword = currentPassword.getText().toString();

            // Text that is blank after trimming counts as empty, but the value sent to the server
            // keeps its spaces.
            if (TextUtils.isEmpty(_currentPassword.trim())) {
                currentPassword.requestFocus();
                currentPassword.setError(getString(R.string.empty_current_password));
                return;
            }

            String _newPassword = newPassword.getText().toString();

            if (TextUtils.isEmpty(_newPassword.trim())) {
                newPassword.requestFocus();
                newPassword.setError(getString(R.string.empty_new_password));
                return;
            }

            String confirm = confirmNewPassword.getText().toString();

            // The confirmation is not trimmed, but a blank one still fails the match below: the
            // new password is already known to be non-blank, so spaces alone can never equal it.
            if (TextUtils.isEmpty(confirm)) {
                confirmNewPassword.requestFocus();
                confirmNewPassword.setError(getString(R.string.empty_confirm_new_password));
                return;
            }

            // Exact, case-sensitive comparison: a new password abc with a confirmation of abc
            // followed by a space is rejected here.
            if (!_newPassword.equals(confirm)) {
                confirmNewPassword.requestFocus();
                confirmNewPassword.setError(getString(R.string.password_not_matching));
                return;
            }

            changePassword(_currentPassword, _newPassword);
        });

        back.setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
        });
    }

    private void changePassword(String _currentPassword, String _newPassword) {
        // Shown before the request is queued and dismissed first in both listeners, so every
        // outcome closes it.
        ProgressDialog progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.change_password), "");
        progressDialog.show();

        // Reads the stored user's token at call time; getParams later uses this captured local.
        String _token = SPM.getInstance(context).getUser().getToken();
        String url = "https://api.storefront.example/api/merchants/users/accounts/passwords/update";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            progressDialog.dismiss();

            try {
                JSONObject object = new JSONObject(response);
                // getString returns the value as text, so both a JSON boolean true and the string
                // true match. Any other value leaves the form open with only the dialog closed. A
                // missing key throws into the catch, which shows the connection-failure toast.
                if (object.getString("success").equals("true")) {

                    PopupPrompt popupPrompt = new PopupPrompt();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.password_changed_successfully));
                    popupPrompt.setArguments(bundle);

                    ((MainActivity) context).addFragmentWithAnimation(popupPrompt);
                    // Both choices pop this form once, so either way of closing the prompt has
                    // the same result.
                    popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                        @Override
                        public void doAction() {
                            getParentFragmentManager().popBackStack();
                        }

                        @Override
                        public void cancelAction() {
                            if (isAdded())
                                getParentFragmentManager().popBackStack();
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {

            progressDialog.dismiss();

            // Only a 401 with a response body is parsed for a server code; timeouts and lost
            // connections have no networkResponse and fall through to the generic toast.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject errors = new JSONObject(responseBody);

                    switch (errors.getString("code")) {
                        case "invalid-user":
                            new GlobalMethods().signOut(context);
                            break;

                        // A wrong current password is reported inline on that field, and the user
                        // stays on the form.
                        case "invalid-password":
                            currentPassword.requestFocus();
                            currentPassword.setError(getString(R.string.wrong_password));
                            break;

                        default:
                            Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", _token);
                params.put("current_password", _currentPassword);
                params.put("new_password", _newPassword);
                return params;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void onDestroyView() {
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }
}
