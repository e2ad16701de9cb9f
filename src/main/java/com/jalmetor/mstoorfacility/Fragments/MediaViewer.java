/*
 * Shows one image full-screen in a zoomable view, loaded with Glide from a URL passed in the
 * "image" argument. open builds that argument and pushes the screen through the host MainActivity.
 * onViewCreated reads the argument back and loads the image, and the back button pops the screen.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.R;

import org.jetbrains.annotations.NotNull;

public class MediaViewer extends Fragment {

    private Context context;
    private ZoomageView image;

    /**
     * Opens the image at url over the page of context, the host MainActivity.
     */
    static void open(Context context, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("image", url);

        // The argument bundle is what onViewCreated reads the URL from.
        MediaViewer mediaViewer = new MediaViewer();
        mediaViewer.setArguments(bundle);
        ((MainActivity) context).addFragment(mediaViewer);
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_media_viewer, container, false);
    }

    private ImageView back;

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        image = view.findViewById(R.id.image);
        back = view.findViewById(R.id.back);

        // requireArguments throws when no bundle was set, so the screen must be created with one,
        // as open does.
        Bundle bundle = requireArguments();
        String _image = bundle.getString("image");

        // dontAnimate makes Glide show the image without a fade-in transition once it has loaded.
        Glide.with(context).load(_image).dontAnimate().into(image);

        // Popping the back stack returns to the screen that opened the viewer.
        back.setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }
}
