/*
 * Lets the user pick up to five images from the gallery into a three-column grid that ends with an
 * add tile while there is room. onViewCreated builds the grid and wires the add tile to a
 * storage-permission check. When permission is already granted the gallery opens directly;
 * otherwise a PopupPrompt's allow action starts the permission request, whose result opens the
 * gallery. The gallery result rewrites the shared items list and refreshes the adapter. Proceed
 * and back both pop this fragment, and proceed then adds AddItemThree.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalmetor.mstoorfacility.Adapters.RecyclerViewAdapter;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.Pojos.TheAddImage;
import com.jalmetor.mstoorfacility.Pojos.TheImage;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GetThumbnail;
import com.jalmetor.mstoorfacility.Utils.GridSpacingItemDecoration;
import com.jalmetor.mstoorfacility.Utils.ListItem;

import java.io.IOException;
import java.util.ArrayList;

public class AddItemTwo extends Fragment {

    private ImageView back;
    private LinearLayout proceed;
    private RecyclerView recyclerView;

    private Context context;
    private RequestQueue requestQueue;
    private GridLayoutManager manager;

    private Bitmap _Thumbnail;
    private RecyclerViewAdapter adapter;
    /**
     * Backs the adapter directly, so every change is followed by notifyDataSetChanged; while fewer
     * than five images are present, its last element is the add tile.
     */
    private ArrayList<ListItem> items;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for later callbacks that cast it to MainActivity, so a different host activity
        // would throw ClassCastException at those casts.
        context = getContext();
        return inflater.inflate(R.layout.fragment_add_item_two, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        proceed = view.findViewById(R.id.proceed);
        recyclerView = view.findViewById(R.id.recycler);

        items = new ArrayList<ListItem>();
        adapter = new RecyclerViewAdapter(context, items);
        manager = new GridLayoutManager(context, 3);

        // A tap on a picked picture opens it full screen.
        adapter.setOnImageClick((id, url) -> MediaViewer.open(context, url));

        // Deferred with post, so the layout manager, spacing decoration, first add tile and
        // add-image callback are applied on a later pass of the main thread's queue; until then
        // the add tile does not exist.
        recyclerView.post(() -> {
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, 3, 5, true));

            // Seeds the list with a single add tile, which the gallery handler relies on when it
            // removes the last element.
            items.add(new TheAddImage());
            adapter.notifyDataSetChanged();

            adapter.setOnAddImage(() -> {
                // Both storage permissions must already be granted to skip the prompt.
                if (checkPermissions()) {
                    openGallery();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.permission_storage_message));

                    PopupPrompt popupPrompt = new PopupPrompt();
                    popupPrompt.setArguments(bundle);

                    ((MainActivity) context).addFragmentWithAnimation(popupPrompt);
                    // The listener is attached after the prompt is handed to the activity; cancel
                    // leaves the grid unchanged.
                    popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                        @Override
                        public void doAction() {
                            requestPermissions();
                        }

                        @Override
                        public void cancelAction() {

                        }
                    });
                }
            });
        });

        proceed.setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
            ((MainActivity) context).addFragment(new AddItemThree());
        });

        back.setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
        });
    }

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created. The gallery opens only when no requested
     * permission came back denied; any denial ends the flow with no message.
     */
    ActivityResultLauncher<String[]> activityResultLauncherPermissions = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        if (!result.containsValue(false)) {
            openGallery();
        }
    });

    private void openGallery() {
        Intent intent = new Intent();
        // ACTION_GET_CONTENT with an image MIME wildcard returns one picked image Uri to the
        // gallery launcher below.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activityResultLauncherGallery.launch(intent);
    }

    ActivityResultLauncher<Intent> activityResultLauncherGallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {

            Intent data = result.getData();
            if (data != null) {
                final Uri fileUri = data.getData();

                try {
                    // An IOException here is only logged and a null bitmap changes nothing, so in
                    // both cases the grid keeps its add tile.
                    _Thumbnail = new GetThumbnail(context).getThumbnail(fileUri);

                    if (_Thumbnail != null) {

                        // Replace the trailing add tile with the picked image, then re-append it while there is room
                        items.remove(items.size() - 1);

                        items.add(new TheImage("", fileUri.toString()));

                        // Caps the grid at five images. After the fourth pick the list is four
                        // images plus the tile. The fifth pick removes the tile and adds a fifth
                        // image, and at size five no tile is re-added, so no further picks can
                        // start.
                        if (items.size() < 5) {
                            items.add(new TheAddImage());
                        }

                        adapter.notifyDataSetChanged();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        activityResultLauncherPermissions.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public void onDestroyView() {
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroyView();
    }
}
