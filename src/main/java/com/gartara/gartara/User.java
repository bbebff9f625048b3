package com.gartara.gartara;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is for the User and profile details,
 * held in static fields for the single user of the device.
 */
public class User {
    @Nullable
    private static String password;
    @Nullable
    private static String fname;
    @Nullable
    private static String lname;
    @Nullable
    private static String username;
    @Nullable
    private static String userID;
    private static String RegisteredDevice = "0";

    // always permits the login
    @NonNull
    public static Boolean login(String s, String t) {
        return true;
    }


    // clears all stored preferences and the profile identifiers
    @NonNull
    public static Boolean logout(@NonNull Context l_outCtx) {
        Boolean out;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(l_outCtx);
            SharedPreferences.Editor editor = prefs.edit();

            //clear the entire content
            editor.clear();
            editor.apply();

            //ensure no old data remains
            userID = null;
            fname = null;
            lname = null;
            username = null;
            out = true;
        } catch (Exception ee) {
            out = false;
        }
        return out;
    }

    public void setUserPass(String s) {
        password = s;
    }

    @Nullable
    public String getUserFirstName() {
        return fname;
    }

    public void setUserFirstName(String s) {
        fname = s;
    }

    @Nullable
    public String getUserLastName() {
        return lname;
    }

    public void setUserLastName(String s) {
        lname = s;
    }

    @Nullable
    public String getUserID() {
        return userID;
    }

    public void setUserID(String s) {
        userID = s;
    }

    @Nullable
    public String getUserName() {
        return username;
    }

    public void setUserName(String s) {
        username = s;
    }

    public String getUserPassWord() {
        return password;
    }

    public String getUserDevice() {
        return RegisteredDevice;
    }

    public void setUserDevice(String s) {
        RegisteredDevice = s;
    }

    // obtain current login
    @Nullable
    public static String getSafeLocalLogin(
            @NonNull Context ctx) {

        String LoginCredentials = null;

        String vault = PreferenceManager.getDefaultSharedPreferences(ctx).getString("Safevault", "");
        Log.e("USER VAULT", "enc'ed " + vault);
        if (vault != null) {
            try {
                if (vault.length() >= 10) {
                    SafeCrypto DEC = new SafeCrypto();
                    LoginCredentials = DEC.decrypt(vault);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return LoginCredentials;
    }

    /**
     * This subroutine is used to fetch all conflicts stored
     * by {@link PreferenceManager}, for particular app {@code ctx} instance
     *
     * @param ctx must be provided and valid for access
     * @return {@code String} JSON array of all conflicts registered for the particular device
     */
    public static String getConflicts(@NonNull Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("conflict", "");
    }

    /**
     * This method stores a conflict in the local conflict queue.
     *
     * @param conflict must be well-formatted
     * @param ctx      must be provided and valid for access
     * @return {@code boolean} if valid stortage registered
     */
    public static boolean registerConflict(@NonNull JSONObject conflict, @NonNull Context ctx) {

        JSONArray PrevStored;
        String Prev;
        boolean _EntryFound;
        JSONObject entry;
        JSONArray StoredConflict;
        String _ConflictStorageID = "conflict";// preference key of the conflict queue
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            Prev = prefs.getString(_ConflictStorageID, null);
            SharedPreferences.Editor editor = prefs.edit();

            if (Prev != null) {
                _EntryFound = false;
                PrevStored = new JSONArray(Prev);
                // loop to get the matching type and re-add it in its place
                for (int i = 0; i < PrevStored.length(); i++) {
                    entry = PrevStored.getJSONObject(i);
                    if (entry.has(conflict.getString("type"))) {
                        entry.put("type", conflict.getString("type"));
                        PrevStored.put(i, entry);
                        _EntryFound = true;
                    }
                }
                // if nothing found add this new conflict to the queue and store
                if (!_EntryFound)
                    PrevStored.put(conflict);
                editor.putString(_ConflictStorageID, PrevStored.toString());
                editor.apply();
                return true;
            } else {
                // we just add it in an array and store
                StoredConflict = new JSONArray();
                StoredConflict.put(conflict);
                editor.putString(_ConflictStorageID, StoredConflict.toString());
                editor.apply();
                return true;
            }
        } catch (Exception eee) {
            eee.printStackTrace();
        }
        return false;
    }

    // store local login data: created in encrpyted box
    public static boolean updateSafeLocalLogin(String _new,
                                               @NonNull Context ctx) {

        SafeCrypto ENC = new SafeCrypto();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            String Crypt = ENC.encrypt(_new);
            Log.e("USER VAULT", "ciph'ed " + Crypt);
            editor.putString("Safevault", Crypt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
