/*
 * Screen that builds a list of up to 20 points, shown in a RecyclerView whose last row is an add
 * entry while there is room. Tapping that entry opens InsertPoint, whose done callback gives
 * Arabic and English text; the text for the selected language replaces the add entry, and a new
 * add entry follows while fewer than 20 points exist. The points live only in this fragment's
 * list, and proceed and back both just pop the screen.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalmetor.mstoorfacility.Adapters.RecyclerViewAdapter;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.Pojos.TheAddPoint;
import com.jalmetor.mstoorfacility.Pojos.ThePoint;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.ListItem;

import java.util.ArrayList;

public class AddItemThree extends Fragment {

    public AddItemThree() {
    }

    private Context context;

    private RequestQueue requestQueue;

    private ImageView back;
    private LinearLayout proceed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_add_item_three, container, false);
    }

    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private ArrayList<ListItem> items;
    private LinearLayoutManager manager;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A queue per view, cancelled and stopped in onDestroyView.
        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        proceed = view.findViewById(R.id.proceed);

        recyclerView = view.findViewById(R.id.recycler);

        items = new ArrayList<>();

        adapter = new RecyclerViewAdapter(context, items);
        manager = new LinearLayoutManager(context);

        // Setup runs from the view's message queue, after the current layout pass has been
        // handled.
        recyclerView.post(() -> {

            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);

            items.add(new TheAddPoint());
            adapter.notifyDataSetChanged();

            adapter.setOnAddPoint(() -> {

                InsertPoint addPoint = new InsertPoint();
                ((MainActivity)context).addFragment(addPoint);

                addPoint.setOnDoneClick((ar, en) -> {
                    // "ar" picks the Arabic text; every other language picks English.
                    String lang = new AppConfigurations(context).getSelectedLanguage();
                    String item;
                    if (lang.equals("ar"))
                        item = ar;
                    else
                        item = en;

                    // The add entry is last whenever this runs. Trace: [add] becomes [p1, add];
                    // with 19 points, removing the add entry and adding the 20th leaves size 20,
                    // which is not below 20, so no add entry returns.
                    items.remove(items.size() - 1);
                    items.add(new ThePoint(item));
                    if (items.size() < 20)
                        items.add(new TheAddPoint());
                    adapter.notifyDataSetChanged();
                });

            });

        });

        // Proceed does the same as back here: it only pops the screen.
        proceed.setOnClickListener(view1 -> getParentFragmentManager().popBackStack());

        back.setOnClickListener(view1 -> getParentFragmentManager().popBackStack());

    }

    @Override
    public void onDestroyView() {
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }

}
