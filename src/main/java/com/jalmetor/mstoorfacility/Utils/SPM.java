/*
 * Keeps the user's id and token in an EncryptedSharedPreferences store named by SPNAME. loginUser
 * writes both values and commits them, and isLogin checks whether an id is stored. getUser
 * rebuilds a User from the stored values, and userLogout clears the store. Each method fetches the
 * preferences again, using the Context kept from the first getInstance call.
 */
package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;

import com.jalmetor.mstoorfacility.Pojos.User;

public class SPM {
    private static SPM mInstance;
    private Context spmContext;

    // EncryptedSharedPreferences Params
    private static final String SPNAME = "joxmstoorfacilities";
    private static final String KEYID = "joxmstoorfacilitieskeyid";
    private static final String KEYTOKEN = "joxmstoorfacilitieskeytoken";

    private SPM(Context context) {
        spmContext = context;
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance, and
     * every later Context argument is ignored.
     */
    public static synchronized SPM getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SPM(context);
        }
        return mInstance;
    }

    public void loginUser(User user) {
        EncryptedSharedPreferences preferences = EncryptedSharedPreferences.getInstance(spmContext, SPNAME);
        preferences.putString(KEYID, user.getId());
        preferences.putString(KEYTOKEN, user.getToken());
        preferences.commit();
    }

    public boolean isLogin() {
        EncryptedSharedPreferences preferences = EncryptedSharedPreferences.getInstance(spmContext, SPNAME);
        // Login state depends only on whether an id is present; the token is not checked.
        return preferences.getString(KEYID, null) != null;
    }

    public User getUser() {
        EncryptedSharedPreferences preferences = EncryptedSharedPreferences.getInstance(spmContext, SPNAME);
        // Missing values become empty strings, not null, so this returns a User even when nobody
        // is logged in, and isLogin is what tells that case apart.
        return new User(
                preferences.getString(KEYID, ""),
                preferences.getString(KEYTOKEN, "")
        );
    }

    public boolean userLogout() {
        EncryptedSharedPreferences preferences = EncryptedSharedPreferences.getInstance(spmContext, SPNAME);
        // This clears every key in the store, not just the id and token, and the method returns
        // true unconditionally.
        preferences.clear();
        return true;
    }

}
