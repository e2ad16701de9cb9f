/*
 * Shows the signed-in user's account details fetched by a POST request. Loading shows a shimmer,
 * waits one second, then sends the request: success fills the text fields and image, and failure
 * shows a connection panel whose tap starts loading again. A 401 with the code invalid-user signs
 * the user out locally. The overflow menu opens a change-password screen or a confirmation prompt
 * that sends a sign-out request, clears the stored user and returns to the login activity. All
 * requests go through one queue owned by the view and stopped in onDestroyView.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.LoginActivity;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Account extends Fragment {
    private Context context;
    private RequestQueue requestQueue;
    // Holds the delayed load, so that leaving the screen first can remove it.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageView back;
    private ImageView more;

    private ScrollView scrollView;
    private RoundedImageView image;
    private PoppinsTextNormal jalmetorId;
    private PoppinsTextNormal name;
    private PoppinsTextNormal phoneNumber;
    private PoppinsTextNormal emailAddress;
    private PoppinsTextNormal expirationDate;

    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout relativeConnection;
    private RelativeLayout relativeNoResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for later use by requests, toasts, dialogs and the casts to MainActivity.
        context = getContext();

        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        more = view.findViewById(R.id.more);

        scrollView = view.findViewById(R.id.scrollView);
        image = view.findViewById(R.id.image);
        jalmetorId = view.findViewById(R.id.jalmetorId);
        name = view.findViewById(R.id.name);
        phoneNumber = view.findViewById(R.id.phoneNumber);
        emailAddress = view.findViewById(R.id.emailAddress);
        expirationDate = view.findViewById(R.id.expirationDate);

        shimmerFrameLayout = view.findViewById(R.id.shimmerLayout);
        relativeConnection = view.findViewById(R.id.relativeConnection);
        relativeNoResults = view.findViewById(R.id.relativeNoResults);

        // Posting defers the first load to a later pass of the main thread's queue, after the view
        // is attached.
        scrollView.post(this::startLoading);

        relativeConnection.setOnClickListener(v -> startLoading());

        more.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, more);
            popup.getMenuInflater().inflate(R.menu.menu_popup_account, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                if(item.getItemId() == R.id.signOut) {
                    PopupPrompt popupPrompt = new PopupPrompt();
                    Bundle args = new Bundle();
                    args.putString("message", getString(R.string.sign_out_message));
                    popupPrompt.setArguments(args);
                    ((MainActivity) context).addFragmentWithAnimation(popupPrompt);

                    // The listener is attached after the prompt is added; the cancel action does
                    // nothing.
                    popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                        @Override
                        public void doAction() {
                            signOut();
                        }

                        @Override
                        public void cancelAction() {

                        }
                    });
                } else if(item.getItemId() == R.id.changePassword) {
                    ((MainActivity) context).addFragment(new ChangePassword());
                }

                return true;
            });
            popup.show();
        });

        back.setOnClickListener(view1 -> getParentFragmentManager().popBackStack());
    }

    private void startLoading() {
        relativeConnection.setVisibility(View.GONE);
        relativeNoResults.setVisibility(View.GONE);
        startShimmering();
        // The one-second delay keeps the shimmer visible before the request is sent; the handler
        // holds this callback so onDestroyView can remove it.
        handler.postDelayed(this::getAccountDetails, 1000);
    }

    private void getAccountDetails() {
        // The token is read once, when the request is built, and captured by getParams.
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.example/api/merchants/users/accounts/details",
            response -> {
                // stopShimmering shows the details view before parsing, so a response whose
                // success is not "true" leaves the fields as they were with no message.
                stopShimmering();
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // getString turns a JSON boolean true into the text "true", so both a boolean
                    // and a string match.
                    if (jsonObject.getString("success").equals("true")) {
                        String jalmetorIdValue = jsonObject.getString("location_jalmetor_id");
                        String externalImage = jsonObject.getString("location_external_image");
                        // The value is discarded, but a missing key still throws and sends control
                        // to the catch, which shows the connection panel.
                        jsonObject.getString("location_internal_image");
                        String fullNameValue = jsonObject.getString("location_full_name");
                        String phoneNumberValue = jsonObject.getString("location_phone_number");
                        String emailAddressValue = jsonObject.getString("location_email_address");
                        jsonObject.getString("location_created_at");
                        String expirationDateValue = jsonObject.getString("location_expiration_date");

                        // An empty image URL leaves whatever image the layout already shows.
                        if(!TextUtils.isEmpty(externalImage)) {
                            Glide.with(getActivity()).load(externalImage).dontAnimate().into(image);
                        }

                        jalmetorId.setText(jalmetorIdValue);
                        name.setText(fullNameValue);
                        phoneNumber.setText(phoneNumberValue);
                        emailAddress.setText(emailAddressValue);
                        expirationDate.setText(expirationDateValue);
                    }
                } catch (Exception e) {
                    // Any missing key or malformed JSON shows the connection panel, and tapping it
                    // starts a new load.
                    scrollView.setVisibility(View.GONE);
                    relativeNoResults.setVisibility(View.GONE);
                    relativeConnection.setVisibility(View.VISIBLE);
                }
            },
            error -> {
                stopShimmering();
                scrollView.setVisibility(View.GONE);
                relativeNoResults.setVisibility(View.GONE);
                relativeConnection.setVisibility(View.VISIBLE);

                // Only a 401 has its body read, decoded with the charset from the response
                // headers.
                if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    try {
                        String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        JSONObject data = new JSONObject(responseBody);
                        String code = data.getString("code");
                        switch (code) {
                            case "invalid-user":
                                // invalid-user ends the session locally through GlobalMethods,
                                // without a sign-out request.
                                new GlobalMethods().signOut(context);
                                break;

                            default:
                                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields in the POST body, with the selected language from
                // AppConfigurations.
                params.put("token", _token);
                params.put("lang_code", new AppConfigurations(context).getSelectedLanguage());
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    private void signOut() {
        // Shown until the request finishes either way, so the user cannot start a second sign-out
        // meanwhile.
        ProgressDialog progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.sign_out), "");
        progressDialog.show();

        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.example/api/merchants/users/sign-out",
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Local data is cleared only after the server confirms; if success is
                        // anything other than "true" the dialog closes and the user stays signed
                        // in with no message.
                        if (jsonObject.getString("success").equals("true")) {
                            SPM.getInstance(context).userLogout();
                            // The login activity starts first and MainActivity then finishes, so
                            // this fragment and its activity leave the back stack.
                            startActivity(new Intent(context, LoginActivity.class));
                            ((MainActivity) context).finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Only the token is sent; unlike the details request, no language code.
                params.put("token", _token);
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    private void startShimmering() {
        // The shimmer takes the place of the details view until stopShimmering shows it again.
        scrollView.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    private void stopShimmering() {
        shimmerFrameLayout.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmer();
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView () {
        // Removing the delayed load and cancelling all requests drops responses that would
        // otherwise update views no longer attached; the queue's threads stop with the view.
        handler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }
}
