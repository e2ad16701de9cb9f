/*
 * Collects one point of text in Arabic and English and hands both to a caller-set OnDoneClick
 * listener, closing itself when at least one field has content.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalmetor.mstoorfacility.Elements.PoppinsEditText;
import com.jalmetor.mstoorfacility.R;

public class InsertPoint extends Fragment {

    private LinearLayout proceed;
    private PoppinsEditText inArabic, inEnglish;

    private Context context;

    /**
     * Must be set before proceed is pressed, because a non-blank submission calls it directly.
     */
    private OnDoneClick onDoneClick;
    public void setOnDoneClick(OnDoneClick onDoneClick) {
        this.onDoneClick = onDoneClick;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        return inflater.inflate(R.layout.fragment_insert_point, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        inArabic = view.findViewById(R.id.inArabic);
        inEnglish = view.findViewById(R.id.inEnglish);

        proceed = view.findViewById(R.id.proceed);
        proceed.setOnClickListener(v -> {
            String arabic = inArabic.getText().toString();
            String english = inEnglish.getText().toString();
            // Accepts when either field has non-whitespace text, and passes the untrimmed strings
            // on. For example, Arabic of two spaces with English Parking arrives as exactly those
            // values. If both fields are blank, only a toast is shown and the screen stays.
            if (!TextUtils.isEmpty(arabic.trim()) || !TextUtils.isEmpty(english.trim())) {
                // The pop is only scheduled, so the listener runs while this fragment is still
                // attached.
                getParentFragmentManager().popBackStack();
                onDoneClick.doAction(arabic, english);
            } else {
                Toast.makeText(context, getString(R.string.fill_one_field), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public interface OnDoneClick {
        void doAction(@NonNull String inArabic, @NonNull String inEnglish);
    }
}
