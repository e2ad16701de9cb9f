/*
 * Shows the merchant's items as a three-column grid of images fetched from the server in pages. A
 * shimmer placeholder stands in for the grid while the first page loads. loadItems fetches the
 * first page, and the list ends in a "more" marker. Tapping the marker runs setShowMore, which
 * swaps the marker for a loading row and calls loadMoreItems with the id of the last item
 * received. Each reply appends rows and a new marker, ends the list with a footer when no rows
 * come back, or puts the marker back on failure. The items list, _lastId and the adapter are
 * shared by all these steps, and tapping an image opens the item screen.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalmetor.mstoorfacility.Adapters.RecyclerViewAdapter;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.Pojos.TheFooter;
import com.jalmetor.mstoorfacility.Pojos.TheImage;
import com.jalmetor.mstoorfacility.Pojos.TheLoading;
import com.jalmetor.mstoorfacility.Pojos.TheMore;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.GridSpacingItemDecoration;
import com.jalmetor.mstoorfacility.Utils.ListItem;
import com.jalmetor.mstoorfacility.Utils.SPM;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Items extends Fragment {

    private RequestQueue requestQueue;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private GridLayoutManager manager;
    private ArrayList<ListItem> items;
    /**
     * Id of the most recently parsed item, sent as last_id so the server returns the page after
     * it. It starts empty and is overwritten by every parsed row, first page included.
     */
    private String _lastId = "";
    private ImageView back, more;
    private Context context;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout relativeConnection ,relativeNoResults;

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // Kept for the listeners and request callbacks. The casts to MainActivity below rely on
        // the host activity being a MainActivity.
        context = getContext();
        return inflater.inflate(R.layout.fragment_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // A new queue each time the view is created; onDestroyView cancels its requests and stops
        // it.
        requestQueue = Volley.newRequestQueue(context);
        back = view.findViewById(R.id.back);
        more = view.findViewById(R.id.more);
        recyclerView = view.findViewById(R.id.recycler);
        shimmerFrameLayout = view.findViewById(R.id.shimmerLayout);
        relativeConnection = view.findViewById(R.id.relativeConnection);
        relativeNoResults = view.findViewById(R.id.relativeNoResults);

        items = new ArrayList<>();
        adapter = new RecyclerViewAdapter(context,items);

        // Three columns; the adapter's rows fill them left to right.
        manager = new GridLayoutManager(context,3);

        // The setup runs on the view's next message-queue turn, after onViewCreated has returned
        // and the listeners below are set.
        recyclerView.post(() -> {
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, 3, 30, true));

            relativeConnection.setVisibility(View.GONE);
            relativeNoResults.setVisibility(View.GONE);

            // Posting again makes the first load start only after the adapter and decoration are
            // in place.
            shimmerFrameLayout.post(this::loadItems);

            // Only the id is passed on to the item screen, under the "item_id" argument it reads.
            adapter.setOnImageClick((itemId, itemImage) -> {
                Bundle bundle = new Bundle();
                bundle.putString("item_id",itemId);

                Item item = new Item();
                item.setArguments(bundle);
                ((MainActivity) context).addFragment(item);

                // The listener is set after the fragment is added; a successful delete reloads the
                // first page, replacing the grid.
                item.setOnItemDeleteSuccess(this::loadItems);

            });
            // The adapter's load-more callback, fired from the "more" marker, starts the next-page
            // cycle.
            adapter.setOnLoadMore(this::setShowMore);

        });

        more.setOnClickListener(v -> {

            PopupMenu popup = new PopupMenu(context, more);
            popup.getMenuInflater().inflate(R.menu.menu_items, popup.getMenu());
            // Only the addItem entry acts; returning true consumes the click for any entry.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.addItem) {
                    AddItemOne addItem = new AddItemOne();
                    ((MainActivity) context).addFragment(addItem);
                    // Adding or deleting on the add screen reloads the first page so the grid
                    // reflects the change.
                    addItem.setOnItemAddSuccess(this::loadItems);
                    addItem.setOnItemDeleteSuccess(this::loadItems);
                }
                return true;
            });
            popup.show();
        });
        // Tapping the connection-error panel retries the first page.
        relativeConnection.setOnClickListener(v -> loadItems());
        back.setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    /**
     * Fetches the first page (demand "1") and replaces the list with it, or shows the no-results
     * or connection panel.
     */
    private void loadItems() {
        relativeNoResults.setVisibility(View.GONE);
        relativeConnection.setVisibility(View.GONE);
        // The shimmer hides the grid until a reply or error arrives.
        startShimmering();

        // The token is read when the request is built, so a re-login between loads is picked up.
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-api-v1.shop.example/api/merchants/items", response -> {
            // Volley delivers this on the main thread; stopping the shimmer shows the grid before
            // the branches below may hide it again.
            stopShimmering();
            try {
                JSONObject object = new JSONObject(response);
                // The flag is compared as the string "true"; for any other value neither branch
                // runs and the grid keeps its previous rows.
                if (object.getString("success").equals("true")) {
                    JSONArray array = object.getJSONArray("data");
                    if (array.length() > 0) {
                        // The list is cleared only once a non-empty page has arrived. Example: 5
                        // rows give 5 images plus a marker, 6 entries, with _lastId holding the
                        // fifth row's id.
                        items.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject innerObject = array.getJSONObject(i);
                            _lastId = innerObject.getString("item_id");
                            String _image = innerObject.getString("item_image");
                            items.add(new TheImage(_lastId,_image));
                        }
                        // The trailing marker is what setShowMore later removes as the last entry.
                        items.add(new TheMore());
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, "No items.", Toast.LENGTH_SHORT).show();
                        // An empty first page hides the grid and shows the no-results panel
                        // instead.
                        recyclerView.setVisibility(View.GONE);
                        relativeConnection.setVisibility(View.GONE);
                        relativeNoResults.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception ex) {
                // A missing key or malformed body lands here and offers the retry panel.
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                recyclerView.setVisibility(View.GONE);
                relativeNoResults.setVisibility(View.GONE);
                relativeConnection.setVisibility(View.VISIBLE);
            }
        }, error -> {
            stopShimmering();
            recyclerView.setVisibility(View.GONE);
            relativeNoResults.setVisibility(View.GONE);
            relativeConnection.setVisibility(View.VISIBLE);

            // Only a 401 body is parsed; its "code" of "invalid-user" signs the user out, and
            // other codes just toast.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject object = new JSONObject(errorMessage);
                    String code = object.getString("code");
                    switch (code) {
                        case "invalid-user":
                            new GlobalMethods().signOut(context);
                            break;
                        default:
                            Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception ex) {
                    // An unreadable 401 body is only logged; the retry panel is already showing.
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields of the POST: the token and demand "1" for the first page.
                HashMap<String, String> params = new HashMap<>();
                params.put("token", _token);
                params.put("demand", "1");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the page after _lastId (demand "2") and appends it behind the existing rows.
     */
    private void loadMoreItems() {
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-api-v1.shop.example/api/merchants/items", response -> {
            // Both callbacks start by dropping the last entry, the loading row that setShowMore
            // added, so it must still be last.
            removeLastItem();
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("success").equals("true")) {
                    JSONArray array = object.getJSONArray("data");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject innerObject = array.getJSONObject(i);
                            _lastId = innerObject.getString("item_id");
                            String _image = innerObject.getString("item_image");
                            items.add(new TheImage(_lastId,_image));
                        }
                        // A new marker lets the user ask for the page after this one.
                        items.add(new TheMore());
                        adapter.notifyDataSetChanged();
                    } else addFooterItem();
                } else addShowMoreItem();
            } catch (Exception ex) {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                addShowMoreItem();
            }
        }, error -> {
            removeLastItem();
            // On a network error the loading row is replaced by the marker again before any
            // message is shown.
            addShowMoreItem();
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject object = new JSONObject(errorMessage);
                    String code = object.getString("code");
                    switch (code) {
                        case "invalid-user":
                            new GlobalMethods().signOut(context);
                            break;
                        default:
                            Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", _token);
                // last_id tells the server where the previous page ended.
                params.put("last_id", _lastId);
                params.put("demand", "2");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Order matters: the marker is removed, the loading row is added, then the request is sent,
     * whose callbacks remove that loading row. items must not be empty, or remove(-1) throws.
     */
    private void setShowMore() {
        removeLastItem();
        addLoadingItem();
        loadMoreItems();
    }

    private void addLoadingItem() {
        items.add(new TheLoading());
        manageAfterSingleItemAdded();
    }

    private void addShowMoreItem() {
        items.add(new TheMore());
        manageAfterSingleItemAdded();
    }

    private void addFooterItem() {
        items.add(new TheFooter());
        manageAfterSingleItemAdded();
    }

    /**
     * Redraws the whole list rather than reporting the single new position.
     */
    private void manageAfterSingleItemAdded() {
        adapter.notifyDataSetChanged();
    }

    private void removeLastItem() {
        // Requires a non-empty list; on an empty one the index is -1 and ArrayList throws.
        items.remove(items.size() - 1);
        adapter.notifyDataSetChanged();
    }

    private void manageAfterMultipleItemsAdded(int _lastItemCount) {
        // Example: with 10 entries and _lastItemCount 4, this reports 5 entries changed starting
        // at index 9.
        adapter.notifyItemRangeChanged(items.size() - 1, _lastItemCount + 1);
    }

    private void startShimmering() {
        // The grid is hidden while the shimmer plays; stopShimmering reverses both.
        recyclerView.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    private void stopShimmering() {
        shimmerFrameLayout.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmer();
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Cancels every pending request, so no callback touches views after they are destroyed,
        // and stops the queue's threads.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }
}
