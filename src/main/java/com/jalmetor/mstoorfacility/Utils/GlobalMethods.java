package com.jalmetor.mstoorfacility.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.jalmetor.mstoorfacility.LoginActivity;

public class GlobalMethods {

    /**
     * Clears the stored user and opens the sign-in screen in place of every open screen.
     */
    public void signOut(Context context) {
        SPM.getInstance(context).userLogout();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Not shown yet: callers show and dismiss it.
     */
    public ProgressDialog progressDialog(Context context, String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
