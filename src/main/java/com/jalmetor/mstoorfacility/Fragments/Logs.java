/*
 * Shows the merchant's status log as a vertical list fetched from the server in pages.
 * startLoading hides the panels, starts the shimmer and posts load through the handler after a
 * one-second delay. load fills the list and ends it with a "more" marker. Tapping the marker runs
 * setShowMore, which swaps the marker for a loading row and calls loadMore with the last log id.
 * loadMore's replies append rows with a range insertion, end the list with a footer when empty, or
 * put the marker back on failure. items, _lastId and the adapter are shared by these steps, and
 * single changes are reported by position rather than by redrawing the whole list.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalmetor.mstoorfacility.Adapters.RecyclerViewAdapter;
import com.jalmetor.mstoorfacility.Pojos.TheFooter;
import com.jalmetor.mstoorfacility.Pojos.TheLoading;
import com.jalmetor.mstoorfacility.Pojos.TheLog;
import com.jalmetor.mstoorfacility.Pojos.TheMore;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.ListItem;
import com.jalmetor.mstoorfacility.Utils.SPM;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logs extends Fragment {

    private RequestQueue requestQueue;
    // Holds the delayed load, so that leaving the screen first can remove it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private LinearLayoutManager manager;
    private ArrayList<ListItem> items;
    private Context context;
    private ImageView back;
    /**
     * Starts null and is set to each parsed row's id in turn, so after a page it holds the last
     * one read; sent as last_id.
     */
    private String _lastId;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout relativeConnection ,relativeNoResults;

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // Kept for the listeners and request callbacks that run after this method returns.
        context = getContext();
        return inflater.inflate(R.layout.fragment_logs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // A new queue each time the view is created; onDestroyView cancels and stops it.
        requestQueue = Volley.newRequestQueue(context);
        back = view.findViewById(R.id.back);
        recyclerView = view.findViewById(R.id.recycler);
        shimmerFrameLayout = view.findViewById(R.id.shimmerLayout);
        relativeConnection = view.findViewById(R.id.relativeConnection);
        relativeNoResults = view.findViewById(R.id.relativeNoResults);

        items = new ArrayList<>();
        // The LinearLayoutManager default is a vertical list.
        manager = new LinearLayoutManager(context);
        adapter = new RecyclerViewAdapter(context, items);

        // Deferred to the view's next message-queue turn, so the adapter is attached before the
        // first load begins.
        recyclerView.post(() -> {
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);

            // The delayed load starts only after the adapter is attached.
            startLoading();

            adapter.setOnLoadMore(this::setShowMore);
        });
        // Tapping the connection-error panel restarts the delayed first load.
        relativeConnection.setOnClickListener(v -> startLoading());

        back.setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    /**
     * Shows the shimmer at once and sends the request 1000 ms later.
     */
    private void startLoading(){
        relativeConnection.setVisibility(View.GONE);
        relativeNoResults.setVisibility(View.GONE);

        startShimmering();
        // The delay runs on the main looper through the handler field, which is what lets
        // onDestroyView drop it.
        handler.postDelayed(this::load, 1000);
    }

    /**
     * Fetches the first page (demand "1") and replaces the list with it, or shows the no-results
     * or connection panel.
     */
    private void load() {
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-api-v1.shop.example/api/merchants/status/logs", response -> {
            // Stopping the shimmer shows the list before the branches below may hide it again.
            stopShimmering();
            try {
                JSONObject object = new JSONObject(response);
                // For any success value but "true" neither branch runs and the list keeps its
                // previous rows.
                if (object.getString("success").equals("true")) {
                    JSONArray array = object.getJSONArray("data");
                    if (array.length() > 0) {
                        // Cleared only once a non-empty page has arrived.
                        items.clear();
                        for (int i = 0; i < array.length(); i++) {
                            // Each row is parsed on its own: a row with a missing key is skipped
                            // with a toast and the rest still load. _lastId is set before the
                            // other keys are read, so it can hold the id of a skipped row.
                            try {
                                JSONObject innerObject = array.getJSONObject(i);
                                _lastId = innerObject.getString("log_id");
                                String _status = innerObject.getString("log_status");
                                String _time = innerObject.getString("log_time");
                                String _date = innerObject.getString("log_date");
                                items.add(new TheLog(_lastId, _status, _time, _date));
                            } catch (Exception ex) {
                                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A "more" marker ends a non-empty first page; setShowMore removes it.
                        items.add(new TheMore());
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty first page hides the list and shows the no-results panel.
                        recyclerView.setVisibility(View.GONE);
                        relativeConnection.setVisibility(View.GONE);
                        relativeNoResults.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception ex) {
                // A malformed body offers the retry panel instead of the list.
                recyclerView.setVisibility(View.GONE);
                relativeNoResults.setVisibility(View.GONE);
                relativeConnection.setVisibility(View.VISIBLE);
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            stopShimmering();
            // On a network error the list is hidden behind the retry panel before the cause is
            // checked.
            recyclerView.setVisibility(View.GONE);
            relativeNoResults.setVisibility(View.GONE);
            relativeConnection.setVisibility(View.VISIBLE);
            // Only a 401 body is parsed; "invalid-user" signs the user out, and other codes just
            // toast.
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
                // Form fields of the POST: the token and demand "1" for the first page.
                HashMap<String, String> params = new HashMap<>();
                params.put("token", _token);
                params.put("demand","1");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the page after _lastId (demand "2") and appends it behind the existing rows.
     */
    private void loadMore() {
        String _token = SPM.getInstance(context).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-api-v1.shop.example/api/merchants/status/logs", response -> {
            // Both callbacks start by removing the loading row that setShowMore left as the last
            // entry.
            removeLastItem();
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("success").equals("true")) {
                    JSONArray array = object.getJSONArray("array");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject jsonObject = array.getJSONObject(i);
                                _lastId = jsonObject.getString("id");
                                String _status = jsonObject.getString("state");
                                String _time = jsonObject.getString("time");
                                String _date = jsonObject.getString("date");
                                items.add(new TheLog(_lastId, _status, _time, _date));
                            } catch (Exception ex) {
                                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                        items.add(new TheMore());
                        // The count is the page's length plus one for the marker.
                        manageAfterMultipleItemsAdded(array.length() + 1);
                    } else addFooterItem();
                } else {
                    // The marker is restored first so the user can retry, then a message is chosen
                    // by the server's code; "hack" and "missing" share one message.
                    addShowMoreItem();
                    String code = object.getString("code");
                    switch (code) {
                        case "hack":
                            Toast.makeText(context, getString(R.string.hack_message), Toast.LENGTH_SHORT).show();
                            break;
                        case "missing":
                            Toast.makeText(context, getString(R.string.hack_message), Toast.LENGTH_SHORT).show();
                            break;
                        case "no_such":
                            Toast.makeText(context, getString(R.string.no_such_account), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            } catch (Exception ex) {
                addShowMoreItem();
                Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // On a network error the loading row is swapped back for the marker before any
            // message.
            removeLastItem();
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
                    // Unlike the first load, an unreadable 401 body here also shows a toast,
                    // because no retry panel is shown.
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
                // demand "2" with last_id asks for the page after the last row shown.
                params.put("token", _token);
                params.put("demand","2");
                params.put("last_id", _lastId);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Order matters: marker out, loading row in, then the request whose callbacks remove that row.
     * items must not be empty, or remove(-1) throws.
     */
    private void setShowMore() {
        removeLastItem();
        addLoadingItem();
        loadMore();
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

    private void manageAfterSingleItemAdded() {
        // The new entry is the last one. Example: with 8 entries, position 7 is reported inserted.
        adapter.notifyItemInserted(items.size() - 1);
    }

    private void removeLastItem() {
        // Requires a non-empty list. After the removal the size equals the removed index: with 8
        // entries, index 7 is removed and reported.
        items.remove(items.size() - 1);
        adapter.notifyItemRemoved(items.size());
    }

    /**
     * Example: with 14 items after 3 rows and a "more" marker were added, this reports 4 rows
     * inserted at index 10.
     */
    private void manageAfterMultipleItemsAdded(int _lastItemCount) {
        adapter.notifyItemRangeInserted(items.size() - _lastItemCount, _lastItemCount);
    }

    private void startShimmering() {
        // The list is hidden while the shimmer plays; stopShimmering reverses both.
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
        // Passing null drops every pending message, including a delayed load that has not run yet,
        // so it cannot start after the views are gone.
        handler.removeCallbacksAndMessages(null);
        // Cancelled requests deliver no callback, so no handler touches the destroyed views.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }
}
