/*
 * Shows one gallery item whose id arrives as the item_id argument: loadItem posts the user's token
 * and that id, then shows the title and description in the saved language and fills a horizontal
 * list with the item's picture followed by an add tile. The overflow menu either opens EditItem,
 * prefilled with the four texts loadItem stored and reloading when the edit succeeds, or asks
 * through PopupPrompt before deleteItem closes the screen and calls onItemDeleteSuccess. Both
 * requests share itemParams and manageError, and they run through one queue that onViewCreated
 * creates and onDestroyView cancels and stops.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalmetor.mstoorfacility.Adapters.RecyclerViewAdapter;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextBold;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.Pojos.TheAddImage;
import com.jalmetor.mstoorfacility.Pojos.TheImage;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.ListItem;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One item of the location's gallery, opened with the argument item_id: its title and description
 * in the selected language, its picture followed by an add tile, and a menu to edit or delete it.
 */
public class Item extends Fragment {

    /**
     * Taken in onCreateView and used by every request, toast and dialog; it is cast to
     * MainActivity for navigation, so the host must be a MainActivity.
     */
    private Context context;
    /**
     * A queue of this view's own, so onDestroyView can cancel exactly the requests this screen
     * started.
     */
    private RequestQueue requestQueue;

    private ImageView back, more;
    private PoppinsTextBold title;
    private PoppinsTextNormal description;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    /**
     * Backs the adapter directly; loadItem replaces its contents and then notifies the adapter.
     */
    private ArrayList<ListItem> items;

    /**
     * Read from the arguments and sent as item_id by both the details and the delete requests.
     */
    private String _itemId = "";
    /**
     * The loaded texts in both languages, handed to EditItem to prefill its form.
     */
    private String _titleAr = "", _titleEn = "", _descriptionAr = "", _descriptionEn = "";

    /**
     * Set by whoever opens this screen; deleteItem calls it with no null check after a successful
     * delete, so it must be set before then.
     */
    private OnItemDeleteSuccess onItemDeleteSuccess;

    public interface OnItemDeleteSuccess {
        void doAction();
    }

    public void setOnItemDeleteSuccess(OnItemDeleteSuccess onItemDeleteSuccess) {
        this.onItemDeleteSuccess = onItemDeleteSuccess;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        more = view.findViewById(R.id.more);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        recyclerView = view.findViewById(R.id.recyclerHorizontal);

        // requireArguments throws if the fragment was added without arguments.
        _itemId = requireArguments().getString("item_id");

        items = new ArrayList<>();
        adapter = new RecyclerViewAdapter(context, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        // Tapping the picture hands its url to MediaViewer; the add tile instead opens AddItemTwo
        // on top.
        adapter.setOnImageClick((id, url) -> MediaViewer.open(context, url));
        adapter.setOnAddImage(() -> ((MainActivity) context).addFragment(new AddItemTwo()));

        more.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, more);
            popup.getMenuInflater().inflate(R.menu.menu_item, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.editItem) {
                    Bundle bundle = new Bundle();
                    // These hold whatever the last successful loadItem stored, and stay empty
                    // strings if no reply has arrived yet.
                    bundle.putString("item_id", _itemId);
                    bundle.putString("title_ar", _titleAr);
                    bundle.putString("title_en", _titleEn);
                    bundle.putString("description_ar", _descriptionAr);
                    bundle.putString("description_en", _descriptionEn);

                    EditItem editItem = new EditItem();
                    editItem.setArguments(bundle);
                    ((MainActivity) context).addFragment(editItem);
                    // Reloads after a successful edit so the shown texts and the stored copies
                    // pick up the new values.
                    editItem.setOnEditSuccess(this::loadItem);
                } else if (menuItem.getItemId() == R.id.deleteItem) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.delete_item));

                    PopupPrompt popupPrompt = new PopupPrompt();
                    popupPrompt.setArguments(bundle);
                    ((MainActivity) context).addFragmentWithAnimation(popupPrompt);
                    // Only the allow action deletes; cancelAction is left empty, so cancelling
                    // does nothing here.
                    popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                        @Override
                        public void doAction() {
                            deleteItem();
                        }

                        @Override
                        public void cancelAction() {

                        }
                    });
                }
                // Returns true for either menu item, marking the click as handled.
                return true;
            });
            popup.show();
        });

        back.setOnClickListener(v -> getParentFragmentManager().popBackStack());

        loadItem();
    }

    /**
     * Loads the item and shows its texts, then its picture and the add tile.
     */
    private void loadItem() {
        // Read when the request is built and captured for getParams, which Volley calls later to
        // form the POST body.
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.storefront.example/api/merchants/items/details", response -> {
            try {
                JSONObject object = new JSONObject(response);
                // Any other success value leaves the screen as it was with no message; a missing
                // key throws and shows the connection toast.
                if (object.getString("success").equals("true")) {
                    String _image = object.getString("item_image");
                    _titleAr = object.getString("item_title_ar");
                    _titleEn = object.getString("item_title_en");
                    _descriptionAr = object.getString("item_description_ar");
                    _descriptionEn = object.getString("item_description_en");

                    // Any saved language other than "ar" shows the English texts.
                    if (new AppConfigurations(context).getSelectedLanguage().equals("ar")) {
                        title.setText(_titleAr);
                        description.setText(_descriptionAr);
                    } else {
                        title.setText(_titleEn);
                        description.setText(_descriptionEn);
                    }

                    // Cleared first, so a reload after an edit still leaves exactly two entries:
                    // the picture, then the add tile.
                    items.clear();
                    items.add(new TheImage(_itemId, _image));
                    items.add(new TheAddImage());
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, this::manageError) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return itemParams(_token);
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Deletes the item; on success this screen closes and the delete callback runs.
     */
    private void deleteItem() {
        // Not cancelable by the user, so both the reply and the error path below dismiss it before
        // doing anything else.
        ProgressDialog progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.processing), "");
        progressDialog.show();

        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.storefront.example/api/merchants/items/delete", response -> {
            progressDialog.dismiss();
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("success").equals("true")) {
                    // The screen is popped before the callback runs; a reply without success only
                    // closes the dialog.
                    getParentFragmentManager().popBackStack();
                    onItemDeleteSuccess.doAction();
                }
            } catch (Exception ex) {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Dismissed before manageError, which may sign the user out and leave this screen.
            progressDialog.dismiss();
            manageError(error);
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return itemParams(_token);
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Both requests send the same two fields: the user's token and this item's id.
     */
    private Map<String, String> itemParams(String _token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", _token);
        params.put("item_id", _itemId);
        return params;
    }

    /**
     * A 401 with code invalid-user signs the user out; any other failure shows a toast.
     */
    private void manageError(VolleyError error) {
        // Only a 401 that carries a response body is examined further; every other failure just
        // shows the toast.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            try {
                // The body is decoded with the charset from the response headers before it is
                // parsed as JSON.
                String errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                JSONObject object = new JSONObject(errorMessage);
                if (object.getString("code").equals("invalid-user")) {
                    new GlobalMethods().signOut(context);
                } else {
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // A 401 whose body is not JSON or has no code lands here and shows the same toast.
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // The always-true filter cancels every pending request, and Volley does not deliver
        // replies to cancelled requests, so none reaches this destroyed view.
        requestQueue.cancelAll(request -> true);
        // Stops the queue's threads; the next onViewCreated builds a new queue.
        requestQueue.stop();
        super.onDestroyView();
    }
}
