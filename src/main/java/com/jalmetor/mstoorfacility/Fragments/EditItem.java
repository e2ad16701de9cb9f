/*
 * Edits an existing item's Arabic and English titles and descriptions. The caller supplies the
 * item id and the current texts as fragment arguments, which prefill the four fields. Proceed
 * requires all four to be non-blank and posts them, with the user token, to the item-update
 * endpoint. When the success flag is true, the fragment pops itself and tells the registered
 * OnEditSuccess listener to reload. A 401 with an invalid-user code signs the user out; other
 * failures show the connection-failure toast or are only logged.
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalmetor.mstoorfacility.Elements.PoppinsEditText;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditItem extends Fragment {

    private Context context;
    private ImageView back;
    private PoppinsEditText titleAr, titleEn;
    private PoppinsEditText descriptionAr, descriptionEn;
    private RoundedImageView coverPicture;
    private LinearLayout proceed;

    private RequestQueue requestQueue;

    /**
     * Set from the item_id argument in onViewCreated and read again when Volley asks for the
     * request parameters.
     */
    private String _itemId = "";

    /**
     * Hold the argument texts; the proceed listener declares locals with the same names, so these
     * fields are only used to prefill the form.
     */
    private String _titleAr = "";
    private String _titleEn = "";
    private String _descriptionAr = "";
    private String _descriptionEn = "";

    /**
     * Must be set before a successful update arrives, because the success path calls reload on it
     * directly.
     */
    private OnEditSuccess onEditSuccess;
    public void setOnEditSuccess(OnEditSuccess onEditSuccess) {
        this.onEditSuccess = onEditSuccess;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_edit_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        coverPicture = view.findViewById(R.id.coverPicture);
        proceed = view.findViewById(R.id.proceed);

        titleAr = view.findViewById(R.id.titleAr);
        titleEn = view.findViewById(R.id.titleEn);
        descriptionAr = view.findViewById(R.id.descriptionAr);
        descriptionEn = view.findViewById(R.id.descriptionEn);

        // requireArguments throws IllegalStateException when no arguments were set. A missing key
        // yields null, and a null title or description leaves its field empty.
        _itemId = requireArguments().getString("item_id");

        _titleAr = requireArguments().getString("title_ar");
        _titleEn = requireArguments().getString("title_en");
        _descriptionAr = requireArguments().getString("description_ar");
        _descriptionEn = requireArguments().getString("description_en");

        titleAr.setText(_titleAr);
        titleEn.setText(_titleEn);
        descriptionAr.setText(_descriptionAr);
        descriptionEn.setText(_descriptionEn);

        proceed.setOnClickListener(view1 -> {
            String _titleAr = titleAr.getText().toString();
            // Checks run in field order and stop at the first blank field, which gets its matching
            // label string as the error and takes focus. The submitted text keeps its surrounding
            // spaces.
            if (TextUtils.isEmpty(_titleAr.trim())) {
                titleAr.setError(getString(R.string.title_ar));
                titleAr.requestFocus();
                return;
            }

            String _titleEn = titleEn.getText().toString();
            if (TextUtils.isEmpty(_titleEn.trim())) {
                titleEn.setError(getString(R.string.title_en));
                titleEn.requestFocus();
                return;
            }

            String _descriptionAr = descriptionAr.getText().toString();
            if (TextUtils.isEmpty(_descriptionAr.trim())) {
                descriptionAr.setError(getString(R.string.description_ar));
                descriptionAr.requestFocus();
                return;
            }

            String _descriptionEn = descriptionEn.getText().toString();
            if (TextUtils.isEmpty(_descriptionEn.trim())) {
                descriptionEn.setError(getString(R.string.description_en));
                descriptionEn.requestFocus();
                return;
            }

            // Passes the texts just read from the fields; the item id is read from the field
            // inside getParams.
            updateItem(_titleAr, _titleEn, _descriptionAr, _descriptionEn);
        });

        back.setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
        });
    }

    private void updateItem(@NonNull String _titleAr, @NonNull String _titleEn,
                            @NonNull String _descriptionAr, @NonNull String _descriptionEn) {

        String token = SPM.getInstance(context).getUser().getToken();

        String url = "https://api.storefront.example/api/merchants/items/update";
        // Shown before the request is queued and dismissed first in both listeners, so the dialog
        // always closes.
        ProgressDialog progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.processing), "");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            progressDialog.dismiss();

            try {
                JSONObject object = new JSONObject(response);
                // popBackStack only schedules the pop, so reload runs before this fragment is
                // actually removed. Any other flag leaves the form open with only the dialog
                // closed, and malformed JSON or a missing key throws JSONException, which toasts.
                if (object.getString("success").equals("true")) {
                    getParentFragmentManager().popBackStack();
                    onEditSuccess.reload();
                }
            } catch (JSONException e) {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }, error -> {

            progressDialog.dismiss();

            // Only a 401 that carries a body is decoded, using the charset from its headers. Any
            // code other than invalid-user, and any failure without a network response, shows the
            // generic failure toast.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject errors = new JSONObject(responseBody);

                    switch (errors.getString("code")) {
                        case "invalid-user":
                            new GlobalMethods().signOut(context);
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
                params.put("token", token);
                params.put("item_id", _itemId);
                params.put("title_ar", _titleAr);
                params.put("title_en", _titleEn);
                params.put("description_ar", _descriptionAr);
                params.put("description_en", _descriptionEn);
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

    /**
     * Callback fired once per successful update, after the pop has been requested.
     */
    public interface OnEditSuccess {
        void reload();
    }
}
