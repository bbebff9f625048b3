/*
 * Launcher activity that gets a login, parses it into the User, and then fetches nearby bodas for
 * the last known position on a background task. signIn fills the static _UserID, and showBodas
 * fills the static coordinates that become the request path. The fetched list refills the static
 * bodas list in place, so bringBodaOnTop can reorder it from any caller and refresh whichever
 * adapter was built last.
 */
package com.gartara.gartara;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Start of the app: signs the user in (stored login or GoogleActivity), then lists the bodas
 * near the user's position as the GartaRa server sends them.
 */
public class GartaRa extends Activity {

    /**
     * These stay "0" until signIn sets the ID and showBodas sets the coordinates. The ID is also
     * sent as the request's User-Agent.
     */
    @Nullable public static String _UserID = "0";
    @Nullable public static String ServerLatitude = "0";
    @Nullable public static String ServerLongitude = "0";

    private static final String TAG = "GARTARA";
    /**
     * onActivityResult checks this request code to pick out the GoogleActivity result.
     */
    private static final int RC_LOGIN = 1;
    /**
     * A fixed membership level, passed to every BodaListAdapter built here.
     */
    private static final String MEMBERSHIP = "Bronze";
    // shared with the adapter, which keeps the same list
    private static final ArrayList<Boda> bodas = new ArrayList<Boda>();
    /**
     * This is null until the first successful fetch, which is why bringBodaOnTop checks it. Each
     * later fetch replaces it.
     */
    @Nullable private static BodaListAdapter bodaAdapter = null;

    private final User user = new User();
    private TextView mUserName;
    private TextView mMessage;
    private ListView mBodaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUserName = findViewById(R.id.main_user);
        mMessage = findViewById(R.id.main_message);
        mBodaList = findViewById(R.id.boda_listview);

        // A stored login that can't be parsed, or that lacks firstname, email or userID, throws
        // inside the try and falls through to the sign-in screen below.
        String login = User.getSafeLocalLogin(this);
        if (login != null) {
            try {
                signIn(new JSONObject(login));
                showBodas();
                // The sign-in screen is skipped only when the stored login was read without error.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivityForResult(new Intent(this, GoogleActivity.class), RC_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_LOGIN) {
            return;
        }
        // A missing result, or any status other than "proceed", closes the app.
        if (data == null || !"proceed".equalsIgnoreCase(data.getStringExtra("status"))) {
            finish();
            return;
        }
        try {
            JSONObject login = new JSONObject();
            login.put("firstname", data.getStringExtra("firstname"));
            login.put("lastname", data.getStringExtra("lastname"));
            login.put("email", data.getStringExtra("email"));
            // The ID is the MD5 hex of the email, so one account always gets the same ID. A
            // missing email makes md5 throw, and the catch then calls finish().
            login.put("userID", Utils.md5(data.getStringExtra("email")));
            signIn(login);
            // The login is saved only after signIn succeeded, so a login without a first name or
            // email is never stored. JSONObject.put with a null value drops the key, and getString
            // then throws.
            User.updateSafeLocalLogin(login.toString(), this);
            showBodas();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * firstname, email and userID are required, because getString throws when any of them is
     * missing. lastname is optional and becomes an empty string.
     */
    private void signIn(JSONObject login) throws Exception {
        user.setUserFirstName(login.getString("firstname"));
        user.setUserLastName(login.optString("lastname"));
        user.setUserName(login.getString("email"));
        user.setUserID(login.getString("userID"));
        _UserID = user.getUserID();
        mUserName.setText("Welcome " + user.getUserFirstName());
    }

    private void showBodas() {
        Location here = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The GPS fix is tried first and the network fix second. Both are cached positions, so
            // both can be null. The catch also covers a missing location permission, which leaves
            // here null.
            here = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (here == null) {
                here = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (here == null) {
            mMessage.setText("We could not find where you are, please turn on location and start again");
            return;
        }
        // Kept as strings because they go straight into the URL path, for example
        // /data/bodas/0.3146/32.5811.
        ServerLatitude = String.valueOf(here.getLatitude());
        ServerLongitude = String.valueOf(here.getLongitude());
        mMessage.setText("looking for bodas near you ...");
        // The fetch runs off the main thread. onPostExecute then updates the message, the static
        // list and the adapter.
        new BodasNearAsync().execute(SafeConstants.HOST + "/data/bodas/" + ServerLatitude + "/" + ServerLongitude);
    }

    /**
     * Moves the called boda to the top of the list once the click that called it is handled.
     */
    public static void bringBodaOnTop(final String id, String name, String lat, String lon, String distance, String tel) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the first boda with a matching ID moves. An unknown ID leaves the order
                // unchanged but still refreshes the list.
                for (int i = 0; i < bodas.size(); i++) {
                    if (bodas.get(i).getBodaID().equals(id)) {
                        // remove(i) returns the boda, and add(0, …) puts it first. Moving index 2
                        // of [A, B, C, D] gives [C, A, B, D].
                        bodas.add(0, bodas.remove(i));
                        break;
                    }
                }
                if (bodaAdapter != null) {
                    bodaAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * When the call that follows ends, the trip service shows its notification and the trip
     * screen comes to the front.
     */
    public void registerCallListener() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(new PhoneStateListener() {
            // This is set on the first off-hook state, so the idle state reported as soon as
            // listening starts, before any call, is ignored.
            private boolean inCall = false;

            @Override
            public void onCallStateChanged(int state, String number) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    inCall = true;
                } else if (state == TelephonyManager.CALL_STATE_IDLE && inCall) {
                    // Listening stops first, so the service is started for this one call and not
                    // again for later ones.
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                    // "notify" is sent before "onupdate", each as its own start command to the
                    // same service.
                    startService(new Intent(GartaRa.this, BodaClientCMDaemon.class).putExtra("action", "notify"));
                    startService(new Intent(GartaRa.this, BodaClientCMDaemon.class).putExtra("action", "onupdate"));
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Returns null for any failure, so onPostExecute can tell a failed request apart from an empty
     * list.
     */
    private class BodasNearAsync extends AsyncTask<String, Integer, ArrayList<Boda>> {

        @Nullable
        @Override
        protected ArrayList<Boda> doInBackground(String... params) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.addRequestProperty("User-Agent", _UserID);
                // A connect or read timeout of 15 seconds throws and ends in the catch, which
                // returns null.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                // The body must be a JSON object. An array or a plain value makes the cast throw,
                // which again gives null.
                JSONObject ResponseJson = (JSONObject) new JSONTokener(sb.toString()).nextValue();
                // A status other than "success", or no status at all, is treated the same as a
                // failed connection.
                if (!"success".equalsIgnoreCase(ResponseJson.getString("status"))) {
                    return null;
                }
                ArrayList<Boda> found = new ArrayList<Boda>();
                JSONArray data = ResponseJson.getJSONArray("data");
                // Every field is required. One boda missing a field makes getString throw and
                // drops the whole list, not just that entry.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    Boda boda = new Boda();
                    boda.setBodaID(item.getString("id"));
                    boda.setBodaName(item.getString("name"));
                    boda.setBodaPlate(item.getString("plate"));
                    boda.setBodaPhone(item.getString("phone"));
                    boda.setBodaLatitude(item.getString("lat"));
                    boda.setBodaLongitude(item.getString("lon"));
                    boda.setBodaRate(item.getString("rate"));
                    boda.setBodaDistance(item.getString("distance"));
                    boda.setBodaPhoto(item.getString("photo"));
                    found.add(boda);
                }
                return found;
            } catch (Exception e) {
                Log.e(TAG, "something went wrong while looking for bodas ..." + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(@Nullable ArrayList<Boda> found) {
            if (found == null) {
                mMessage.setText("We could not reach GartaRa, please check your internet and start again");
                return;
            }
            // An empty result still replaces the old list and clears the view, with a message that
            // none was found.
            mMessage.setText(found.isEmpty() ? "No boda near you right now" : "");
            // The list is refilled in place, so bringBodaOnTop, which reads the static field, sees
            // the new bodas.
            bodas.clear();
            bodas.addAll(found);
            // Each fetch builds a fresh adapter holding the current user ID, coordinates and first
            // name.
            bodaAdapter = new BodaListAdapter(GartaRa.this, bodas, GartaRa.this,
                    _UserID, ServerLatitude, ServerLongitude, MEMBERSHIP, user.getUserFirstName());
            mBodaList.setAdapter(bodaAdapter);
        }
    }
}
