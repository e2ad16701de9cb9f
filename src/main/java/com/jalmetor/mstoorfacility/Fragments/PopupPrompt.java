package com.jalmetor.mstoorfacility.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.R;

import org.jetbrains.annotations.NotNull;

/**
 * Prompt screen pushed onto the back stack. The listener gets exactly one of doAction or
 * cancelAction each time the prompt is shown.
 */
public class PopupPrompt extends Fragment {
    private PoppinsTextNormal text, continueButton, cancelButton;
    private OnAllowClick onAllowClick;
    /**
     * Set once a button has told the listener. It stops onDestroyView from also reporting a cancel.
     */
    private boolean isAccept = false;

    public interface OnAllowClick {
        void doAction();
        void cancelAction();
    }

    /**
     * Must be set before the view is created; a prompt without one closes itself.
     */
    public void setOnAllowClick(OnAllowClick onAllowClick) {
        this.onAllowClick = onAllowClick;
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_prompt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // A prompt that the system brings back after a turn has lost its listener, so nothing
        // could answer it: it closes at once, and the screen under it shows its state anew.
        if (onAllowClick == null) {
            getParentFragmentManager().popBackStack();
            return;
        }
        text = view.findViewById(R.id.text);
        continueButton = view.findViewById(R.id.continueButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        Bundle bundle = requireArguments();
        String message = bundle.getString("message");

        text.setText(message);

        continueButton.setOnClickListener(v -> {
            isAccept = true;
            // The pop comes before the callback, so the action runs with the prompt already
            // leaving the stack.
            getParentFragmentManager().popBackStack();
            onAllowClick.doAction();
        });
        cancelButton.setOnClickListener(v -> {
            // Cancel reports cancelAction here, so onDestroyView does not report it again.
            isAccept = true;
            getParentFragmentManager().popBackStack();
            onAllowClick.cancelAction();
        });
    }

    @Override
    public void onDestroyView() {
        // Covers back presses and other removals. Any teardown without continue counts as a
        // cancel.
        if (!isAccept && onAllowClick != null)
            onAllowClick.cancelAction();
        super.onDestroyView();
    }
}
