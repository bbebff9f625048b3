/*
 * Runs a background service that books a ride with a chosen rider, then polls a server for that
 * booking's status and turns status changes into an ongoing notification, a sound or vibration,
 * and launches of AdoptedBodaActivity. Commands arrive as Intents whose "action" extra picks the
 * step, and the user and rider details are copied into static fields that every later step reads.
 * BookBodaAsync posts the booking and, on success, schedules a Timer that calls pullBodaResponse
 * every TIMERKICK milliseconds. Each poll runs a MissionCheckAsync, whose onPostExecute compares
 * the fetched status with the one before it. A failed booking is resent at the poll interval, and
 * a status of -3, -2 or -4 opens the activity and ends the service a second later.
 */
package com.gartara.gartara;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BodaClientCMDaemon extends Service {


    /**
     * Poll interval in milliseconds. It starts at 10000, becomes 60000 once status "3" is seen,
     * and onDestroy sets it back to 10000. pullBodaResponse lets a slow check be skipped only
     * while it is 10000.
     */
    private static int TIMERKICK = 10000;
    /**
     * Counts consecutive polls skipped because the previous check was still running. Only
     * BookBodaAsync.onPreExecute resets it, so the count carries across polls until the next
     * booking attempt.
     */
    private static int SkipCount = 0;
    private final String TAG = "WHEREZBODA";



    /**
     * These static fields hold the current booking's user and rider details. They are filled from
     * command extras, copied into every Intent sent to AdoptedBodaActivity, and shared by the
     * service, its AsyncTasks and the Timer thread.
     */
    @Nullable
    public static String UserID;
    @Nullable
    public static String UserMembership;
    @Nullable
    public static String UserFname;
    @Nullable
    public static String UserLat;
    @Nullable
    public static String UserLon;
    @Nullable
    public static String bodaID;
    @Nullable
    public static String bodaName;
    @Nullable
    public static String bodaLat;
    @Nullable
    public static String bodaLon;
    @Nullable
    public static String bodaDistance;
    @Nullable
    public static String bodaPic;
    /**
     * Bitmap taken from the "bodaImage" extra and used as the notification's large icon in every
     * showNotification call.
     */
    public static Bitmap bodaphoto;
    @Nullable
    public static String message;
    /**
     * Latest status, either from the server or set locally: "-250" after a failed booking request
     * and "-500" when there is no usable payload. A value of "0" counts as no active mission, both
     * in onPostExecute and before the activity launches in onHandleCommand.
     */
    @Nullable
    public static String CurrentMissionStatus = "0";
    /**
     * Each check's onPreExecute copies CurrentMissionStatus into this field, so onPostExecute acts
     * only when the value fetched in between differs from it.
     */
    @Nullable
    public static String PreviousMissionStatus = "0";
    /**
     * Fallback phone number until a command supplies one. It becomes the last segment of the
     * booking URL and part of the Auth input.
     */
    @Nullable
    public static String bodaPhone = SafeConstants.SAFE_CALL_CENTER.toString();
    @Nullable
    public static String MissionID;
    @Nullable
    public static String Directions;
    /**
     * JSON text of the last booking, kept so that a failed request can be resent with the same
     * body.
     */
    @Nullable
    public static String bookingPayLoad ;
    /**
     * Token sent as the User-Agent header of booking requests and reused for retries.
     */
    @Nullable
    public static String Auth;
    /**
     * Becomes true once showNotification has posted. Poll results raise alerts only while it is
     * true, so after "start" nothing is announced until a "notify" command arrives.
     */
    private static boolean isNotificationDone = false;

    /**
     * "rate" after status "-3" and "wait" otherwise; passed to the activity as the "mode" extra.
     */
    @NonNull
    private static String SCREEN_MODE = "wait";


    @Nullable
    private NotificationManager mNotificationManager;
    /**
     * The same id is used for every notify call and for the cancel in onDestroy, so each new
     * notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;
    @Nullable
    private Context SafeServiceContext;
    /**
     * Holds the most recent status check, so that pullBodaResponse can tell whether it is still
     * running.
     */
    @Nullable
    private AsyncTask<String, Integer, Double> CheckOnBoda;
    /**
     * Timer whose thread runs the polls and the booking retries. onCreate creates it, a change of
     * interval replaces it, and onDestroy cancels and nulls it.
     */
    @Nullable
    Timer SniffTripStatus;

    Notification notification;


    public BodaClientCMDaemon() {
        super();
    }

    /**
     * Resets the statuses to "0" and the mode to "wait" so that a new instance does not act on
     * static values left by an earlier one. The Timer must exist before BookBodaAsync can schedule
     * polling.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        if (SafeServiceContext == null) {
            SafeServiceContext = getApplicationContext();
        }
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(SniffTripStatus == null){
            SniffTripStatus = new Timer();
        }
        CurrentMissionStatus = "0";
        PreviousMissionStatus = "0";
        SCREEN_MODE = "wait";

    }

    /**
     * Clears the static booking state, removes the notification, stops the Timer and cancels an
     * unfinished check. It is also called directly by the "stop" command and by the delayed
     * Runnable after completion. Setting PreviousMissionStatus to null makes the null check in
     * onPostExecute skip the outcome of a check that was already in flight.
     */
    @Override
    public void onDestroy() {
        try {

            isNotificationDone = false;

            UserID = null;
            UserMembership = null;
            UserFname = null;
            UserLat = null;
            UserLon = null;
            bodaID = null;
            bodaName = null;
            bodaLat = null;
            bodaLon = null;
            bodaDistance = null;
            bodaPic = null;
            message = null;
            CurrentMissionStatus = "0";
            PreviousMissionStatus = null;
            bodaPhone = null;
            MissionID= null;
            Directions = null;
            SCREEN_MODE = "wait";
            TIMERKICK = 10000;


           if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mNotificationManager = null;
            }


            SafeServiceContext = null;
            mNotificationManager = null;

            if (SniffTripStatus != null) {
                SniffTripStatus.cancel();
                SniffTripStatus = null;
            }

            if (CheckOnBoda != null) {
                // A check that has already finished is left in place, because cancelling it would
                // have no effect.
                if(CheckOnBoda.getStatus() != AsyncTask.Status.FINISHED){
                    CheckOnBoda.cancel(true);
                    CheckOnBoda = null;
                }
            }

            super.onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // stopSelf asks the system to stop the started service, which matters when this method was
        // reached through a command or the Handler rather than from the system.
        try{
            System.gc();
            stopSelf();
            onUnbind(null);
            super.onDestroy();
            Log.e(TAG, "service killed");
        }catch (Exception e){e.printStackTrace(); super.onDestroy();}

    }


    /**
     * START_STICKY lets the system recreate the service after it is killed, possibly with a null
     * Intent, which onHandleCommand only logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        try {
            onHandleCommand(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
            Log.e(TAG, "onStartCommand() with id " + startid + "....GartaRa failed while starting command handling " + exc.getMessage() + "\n" + exc.getStackTrace().toString());

        }

        return START_STICKY;
    }

    /**
     * Older entry point that routes to the same handler as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        try {
            onHandleCommand(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
            Log.e(TAG, "onStart() with id " + startid + "....GartaRa failed while starting command handling " + exc.getMessage() + "\n" + exc.getStackTrace().toString());

        }

    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds the ongoing notification. Tapping it opens AdoptedBodaActivity with a snapshot of the
     * static state taken when the notification was posted. With request code 0,
     * FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent on each call instead
     * of keeping the first set.
     */
    public void showNotification(String title, String msg, Bitmap BodaImage) {

        if (SafeServiceContext == null) {
            SafeServiceContext = getApplicationContext();
        }


        try {
            Intent GotoDetails = new Intent(SafeServiceContext, AdoptedBodaActivity.class);
            GotoDetails.putExtra("intent_direction", "from bar");

            GotoDetails.putExtra("mode", SCREEN_MODE);
            GotoDetails.putExtra("before", PreviousMissionStatus);
            GotoDetails.putExtra("now", CurrentMissionStatus);
            GotoDetails.putExtra("userID", UserID);
            GotoDetails.putExtra("userMembership", UserMembership);
            GotoDetails.putExtra("userFirstName", UserFname);
            GotoDetails.putExtra("bodaID", bodaID);
            GotoDetails.putExtra("bodaName", bodaName);
            GotoDetails.putExtra("bodaPic", bodaPic);
            GotoDetails.putExtra("bodaLat", bodaLat);
            GotoDetails.putExtra("bodaLon", bodaLon);
            GotoDetails.putExtra("bodaDistance", bodaDistance);
            GotoDetails.putExtra("bodaPhone", bodaPhone);
            GotoDetails.putExtra("missionID", MissionID);
            GotoDetails.putExtra("directions", Directions);

            PendingIntent RequestSubjectBodaLaunch = PendingIntent.getActivity(SafeServiceContext, 0,GotoDetails, PendingIntent.FLAG_UPDATE_CURRENT);

            int drawableid = R.drawable.ic_launcher;

            // The helmet icon is shown only while the status is "3"; every other status uses the
            // launcher icon.
            if("3".equalsIgnoreCase(CurrentMissionStatus)){
                drawableid = R.drawable.helmet;
            }
            // setOngoing keeps the user from swiping the notification away, so only the cancel in
            // onDestroy removes it.
            notification = new NotificationCompat.Builder(SafeServiceContext).setSmallIcon(drawableid).setTicker("trip monitor").setLargeIcon(BodaImage)
                    .setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(msg).setContentIntent(RequestSubjectBodaLaunch).setOngoing(true)
                    .build();

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            // Setting this flag is what allows later poll results to sound, vibrate and post
            // updates.
            isNotificationDone = true;

        }catch (Exception e){e.printStackTrace();}
    }



    /**
     * Dispatches on the "action" extra, comparing without regard to case. A missing or unknown
     * action matches no branch and does nothing. An exception in any branch is logged without
     * stopping the service.
     */
    private void onHandleCommand(@Nullable Intent intent) {

        Log.e(TAG, "handling command");
        if (SafeServiceContext == null) {
            System.exit(-1);
        }

        if (intent != null) {

            try{

                String action = intent.getStringExtra("action");

                // "start" clears isNotificationDone, so status changes stay silent until a
                // separate "notify" command posts the notification.
                if ("start".equalsIgnoreCase(action)) {

                    isNotificationDone = false;

                    UserID =    intent.getStringExtra("userID");
                    UserMembership =   intent.getStringExtra("userMembership");
                    UserFname =  intent.getStringExtra("userFirstName");
                    UserLat =   intent.getStringExtra("userLat");
                    UserLon =  intent.getStringExtra("userLon");


                    bodaphoto = intent.getParcelableExtra("bodaImage");
                    bodaName =   intent.getStringExtra("bodaName");
                    bodaPic =   intent.getStringExtra("bodaPic");
                    bodaID =   intent.getStringExtra("bodaID");
                    bodaPhone =  intent.getStringExtra("bodaPhone");
                    bodaDistance =   intent.getStringExtra("bodaDistance");
                    bodaLat =  intent.getStringExtra("bodaLat");
                    bodaLon =  intent.getStringExtra("bodaLon");
                    // This text is reused by the "notify" command and by a successful booking's
                    // notification refresh.
                    message = "gartara ride with " + bodaName;


                    try{
                        // org.json drops a key whose value is null. If all six extras are missing,
                        // the payload is "{}" with length 2, below 10, and the else branch runs. A
                        // single value such as {"bodaID":"7"} is 14 characters long and passes.
                        JSONObject bookingData = new JSONObject();
                        bookingData.put("bodaID", bodaID);
                        bookingData.put("bodaLat", bodaLat);
                        bookingData.put("bodaLon", bodaLon);
                        bookingData.put("userID", UserID);
                        bookingData.put("userLat", UserLat);
                        bookingData.put("userLon", UserLon);

                        bookingPayLoad = bookingData.toString();



                        if (bookingPayLoad != null && bookingPayLoad.length() >= 10) {

                            // String concatenation turns any null part into the text "null" before
                            // hashing, so Auth is computed even when extras are missing.
                            Auth =  Utils.md5(bodaPhone + UserID + bodaID);

                            // The three arguments are URL, body and token, in the order
                            // doInBackground reads params[0], params[1] and params[2]. The path is
                            // HOST/data/book/mission/{userID}/{bodaID}/{bodaPhone}.
                            new BookBodaAsync().execute(SafeConstants.HOST.toString()+"/data/book/mission/"+UserID+"/"+bodaID+"/"+bodaPhone, bookingPayLoad,Auth );

                        }else{

                            // Because the status has just been set to "-500", the "0" check below
                            // passes and the activity opens to show the failure.
                            CurrentMissionStatus = "-500";

                            Intent _GotoMonitor = new Intent(SafeServiceContext, AdoptedBodaActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service or application context.
                            _GotoMonitor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            _GotoMonitor.putExtra("intent_direction", "from main");

                            _GotoMonitor.putExtra("mode", SCREEN_MODE);
                            _GotoMonitor.putExtra("before", PreviousMissionStatus);
                            _GotoMonitor.putExtra("now", CurrentMissionStatus);
                            _GotoMonitor.putExtra("userID", UserID);
                            _GotoMonitor.putExtra("userMembership", UserMembership);
                            _GotoMonitor.putExtra("userFirstName", UserFname);
                            _GotoMonitor.putExtra("bodaID", bodaID);
                            _GotoMonitor.putExtra("bodaName", bodaName);
                            _GotoMonitor.putExtra("bodaPic", bodaPic);
                            _GotoMonitor.putExtra("bodaLat", bodaLat);
                            _GotoMonitor.putExtra("bodaLon", bodaLon);
                            _GotoMonitor.putExtra("bodaDistance", bodaDistance);
                            _GotoMonitor.putExtra("bodaPhone", bodaPhone);
                            _GotoMonitor.putExtra("missionID", MissionID);
                            _GotoMonitor.putExtra("directions", Directions);

                            if (!("0".equalsIgnoreCase(CurrentMissionStatus))) {

                                if(SafeServiceContext == null){SafeServiceContext = getApplicationContext();}

                                SafeServiceContext.startActivity(_GotoMonitor);
                            }

                        }

                    }catch (Exception e){e.printStackTrace();}


                } else if ("notify".equalsIgnoreCase(action)) {

                    // Posts the notification from the message and photo stored by an earlier
                    // "start", which also turns on alerts for poll results.
                    showNotification("GartaRa", message, bodaphoto);


                } else if ("stop".equalsIgnoreCase(action)) {
                    try {
                        onDestroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if ("notify_start".equalsIgnoreCase(action)) {

                    // Works like "start", but it neither reads membership and first name nor
                    // clears isNotificationDone, and it posts the notification itself straight
                    // after sending the booking.
                    UserID =    intent.getStringExtra("userID");
                    UserLat =   intent.getStringExtra("userLat");
                    UserLon =  intent.getStringExtra("userLon");


                    bodaphoto = intent.getParcelableExtra("bodaImage");
                    bodaName =   intent.getStringExtra("bodaName");
                    bodaPic =   intent.getStringExtra("bodaPic");
                    bodaID =   intent.getStringExtra("bodaID");
                    bodaPhone =  intent.getStringExtra("bodaPhone");
                    bodaDistance =   intent.getStringExtra("bodaDistance");
                    bodaLat =  intent.getStringExtra("bodaLat");
                    bodaLon =  intent.getStringExtra("bodaLon");
                    message = " waiting on " + bodaName+"  for a pick up.";

                    Log.e("Boda img", "image link "+ bodaPic);


                    try{
                        JSONObject bookingData = new JSONObject();
                        bookingData.put("bodaID", bodaID);
                        bookingData.put("bodaLat", bodaLat);
                        bookingData.put("bodaLon", bodaLon);
                        bookingData.put("userID", UserID);
                        bookingData.put("userLat", UserLat);
                        bookingData.put("userLon", UserLon);

                        bookingPayLoad = bookingData.toString();

                        if (bookingPayLoad != null && bookingPayLoad.length() >= 10) {

                            Auth =  Utils.md5(bodaPhone + UserID + bodaID);

                            new BookBodaAsync().execute(SafeConstants.HOST.toString()+"/data/book/mission/"+UserID+"/"+bodaID+"/"+bodaPhone, bookingPayLoad,Auth );

                        }else{
                            CurrentMissionStatus = "-500";

                            if(SafeServiceContext == null){SafeServiceContext = getApplicationContext();}
                            Intent _GotoMonitor = new Intent(SafeServiceContext, AdoptedBodaActivity.class);
                            _GotoMonitor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            _GotoMonitor.putExtra("intent_direction", "from offhook");

                            _GotoMonitor.putExtra("mode", SCREEN_MODE);
                            _GotoMonitor.putExtra("before", PreviousMissionStatus);
                            _GotoMonitor.putExtra("now", CurrentMissionStatus);
                            _GotoMonitor.putExtra("userID", UserID);
                            _GotoMonitor.putExtra("userMembership", UserMembership);
                            _GotoMonitor.putExtra("userFirstName", UserFname);
                            _GotoMonitor.putExtra("bodaID", bodaID);
                            _GotoMonitor.putExtra("bodaName", bodaName);
                            _GotoMonitor.putExtra("bodaPic", bodaPic);
                            _GotoMonitor.putExtra("bodaLat", bodaLat);
                            _GotoMonitor.putExtra("bodaLon", bodaLon);
                            _GotoMonitor.putExtra("bodaDistance", bodaDistance);
                            _GotoMonitor.putExtra("bodaPhone", bodaPhone);
                            _GotoMonitor.putExtra("missionID", MissionID);
                            _GotoMonitor.putExtra("directions", Directions);

                            if (!("0".equalsIgnoreCase(CurrentMissionStatus))) {
                                SafeServiceContext.startActivity(_GotoMonitor);
                            }

                        }

                    }catch (Exception e){e.printStackTrace();}


                    // This runs on the main thread before BookBodaAsync can finish, so
                    // isNotificationDone is already true when that task's onPostExecute checks it,
                    // and a successful booking re-posts this message.
                    showNotification("GartaRa", message, bodaphoto);



                }else if("onupdate".equalsIgnoreCase(action)){

                    if(SafeServiceContext == null){SafeServiceContext = getApplicationContext();}
                    Intent _GotoMonitor = new Intent(SafeServiceContext, AdoptedBodaActivity.class);
                    _GotoMonitor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    _GotoMonitor.putExtra("intent_direction", "from main");

                    _GotoMonitor.putExtra("mode", SCREEN_MODE);
                    _GotoMonitor.putExtra("before", PreviousMissionStatus);
                    _GotoMonitor.putExtra("now", CurrentMissionStatus);
                    _GotoMonitor.putExtra("userID", UserID);
                    _GotoMonitor.putExtra("userMembership", UserMembership);
                    _GotoMonitor.putExtra("userFirstName", UserFname);
                    _GotoMonitor.putExtra("bodaID", bodaID);
                    _GotoMonitor.putExtra("bodaName", bodaName);
                    _GotoMonitor.putExtra("bodaPic", bodaPic);
                    _GotoMonitor.putExtra("bodaLat", bodaLat);
                    _GotoMonitor.putExtra("bodaLon", bodaLon);
                    _GotoMonitor.putExtra("bodaDistance", bodaDistance);
                    _GotoMonitor.putExtra("bodaPhone", bodaPhone);
                    _GotoMonitor.putExtra("missionID", MissionID);
                    _GotoMonitor.putExtra("directions", Directions);
                    SafeServiceContext.startActivity(_GotoMonitor);
                }

             }catch (Exception e){e.printStackTrace();}
        } else {
            Log.e(TAG, "in handling command with null intent");
        }

    }

    /**
     * Runs on the Timer thread once per interval. At 10000 ms an unfinished check is skipped up to
     * three times, and on the fourth tick it is cancelled and replaced. At 60000 ms an unfinished
     * check is cancelled at once.
     */
    private void pullBodaResponse(){

        // read once: onDestroy may clear the field on the main thread meanwhile
        AsyncTask<String, Integer, Double> checking = CheckOnBoda;
        if(checking != null){
            if(checking.getStatus() != AsyncTask.Status.FINISHED) {
                if(TIMERKICK == 10000 && SkipCount < 3){
                    Log.e(TAG, "pullBodaResponse() not done but waited on  " + SkipCount + " times");
                    SkipCount ++;
                    return;
                }else {
                    checking.cancel(true);
                    Log.e(TAG, "in pullBodaResponse() cancelled");
                }
            }
        }

        // The status URL is HOST/data/track/mission/{userID}/{bodaID}. The new task is stored so
        // that the next tick can inspect it.
        CheckOnBoda = new MissionCheckAsync().execute(SafeConstants.HOST.toString()+"/data/track/mission/"+UserID+"/"+bodaID);
    }

    /**
     * Fetches the booking's status once. The background thread writes MissionID and
     * CurrentMissionStatus into the static fields, and onPostExecute reacts on the main thread.
     */
    private class MissionCheckAsync extends AsyncTask<String, Integer, Double> {


        /**
         * Stays "failed" unless the response carries a non-null status. onPostExecute acts only
         * when it is "success".
         */
        String query = "failed";
        HttpURLConnection urlConnection;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(urlConnection != null){
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    urlConnection.disconnect();
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }
                ).start();
            }
        }

        @Override
        protected void onPreExecute() {
            // Snapshots the status on the main thread before the request, which gives
            // onPostExecute a baseline for detecting a change.
            PreviousMissionStatus = CurrentMissionStatus; Log.e(TAG, "in  onPreExecute of MissionCheckAsync ");
        }

        @Nullable
        @Override
        protected Double doInBackground(String... params) { // 0 is url


            try {
                URL url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                if(urlConnection == null) {
                    return null;
                }
                // The 15-second timeouts are longer than the 10-second poll interval, so a slow
                // request can still be running at the next tick. SkipCount handles that overlap.
                urlConnection.addRequestProperty("User-Agent", UserID);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                String Response = sb.toString();
                Log.e(TAG, Response);

                try {
                    JSONObject ResponseJson = (JSONObject) (new JSONTokener(Response)).nextValue();

                    // If "status" is missing or null, query stays "failed" and the stored statuses
                    // are left unchanged. "details" is itself JSON text, parsed again to read its
                    // "id" and "status".
                    if (!ResponseJson.isNull("status")) {
                        query = ResponseJson.getString("status"); //success or failure
                        JSONObject details = new JSONObject(ResponseJson.getString("details"));
                        MissionID = details.getString("id");
                        CurrentMissionStatus = details.getString("status");
                    }
                } catch (Exception exc) {
                    Log.e(TAG, "something went wrong while checking on boda.." + exc.getMessage());
                    exc.printStackTrace();
                }
            }
            catch(Exception e){ Log.e(TAG, "something went wrong while checking on boda ..."+ e.getMessage()); e.printStackTrace(); }

            Log.e(TAG, "mission id " + MissionID + " userID " + UserID);
            // The return value is always null. The outcome travels through the query field and the
            // static status fields.
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {
            super.onPostExecute(result);


            // Both statuses must be non-null and the current one must not be "0". Alerts then also
            // need isNotificationDone, a "success" query and a status different from the previous
            // one. Example: a change from "1" to "2" plays a sound or vibration and posts the
            // "acknowledged" notification.
            if( PreviousMissionStatus != null && CurrentMissionStatus != null && !("0".equalsIgnoreCase(CurrentMissionStatus))) {
                Log.e(TAG, "mission status prev " + PreviousMissionStatus + " mission status current " + CurrentMissionStatus);

                if (isNotificationDone && ("success".equalsIgnoreCase(query))) {
                    if (!(CurrentMissionStatus.equalsIgnoreCase(PreviousMissionStatus))) {


                        if ("2".equalsIgnoreCase(CurrentMissionStatus)) {

                            notifyUser();

                            showNotification("GartaRa", bodaName + " acknowledged your request", bodaphoto);

                        } else if ("-2".equalsIgnoreCase(CurrentMissionStatus)) { // boda busy

                            notifyUser();

                            showNotification("GartaRa", bodaName + " declared to be busy", bodaphoto);

                        } else if ("3".equalsIgnoreCase(CurrentMissionStatus)) {

                            showNotification("Is Helmet On ?  ", "Put on helmet & enjoy the ride - GartaRa",bodaphoto);
                        }

                        // The mode is set before the completion check below, so the activity
                        // receives "rate" when the status is "-3".
                        if ("-3".equalsIgnoreCase(CurrentMissionStatus)) {
                            SCREEN_MODE = "rate";
                        } else {
                            SCREEN_MODE = "wait";
                        }

                        try{
                            // On the first "3", the poll interval grows to 60000. Cancelling the
                            // old Timer also discards every task scheduled on it, including a
                            // pending booking retry, before a new repeating poll is scheduled.
                            if ("3".equalsIgnoreCase(CurrentMissionStatus)) {
                                if(TIMERKICK != 60000){
                                    TIMERKICK = 60000;
                                    if(SniffTripStatus != null) {SniffTripStatus.cancel();}
                                    SniffTripStatus = new Timer();
                                    SniffTripStatus.schedule( new TimerTask() {
                                        @Override
                                        public void run() {

                                            pullBodaResponse();

                                        }
                                    },  TIMERKICK, TIMERKICK);
                                    Log.e(TAG,"rescheduled timer kick");
                                }
                            }
                        }catch (Exception E){ Log.e(TAG,"exc in timer reschedule "+ E.getMessage());}

                        ////////CHECK FOR COMPLETION//////////////////////////
                        if ("-3".equalsIgnoreCase(CurrentMissionStatus) || "-2".equalsIgnoreCase(CurrentMissionStatus) || "-4".equalsIgnoreCase(CurrentMissionStatus)) {
                            try{
                                Intent _GotoMonitor = new Intent(SafeServiceContext, AdoptedBodaActivity.class);
                                _GotoMonitor.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                                _GotoMonitor.putExtra("intent_direction", "from post");

                                _GotoMonitor.putExtra("mode", SCREEN_MODE);
                                _GotoMonitor.putExtra("before", PreviousMissionStatus);
                                _GotoMonitor.putExtra("now", CurrentMissionStatus);
                                _GotoMonitor.putExtra("userID", UserID);
                                _GotoMonitor.putExtra("userMembership", UserMembership);
                                _GotoMonitor.putExtra("userFirstName", UserFname);
                                _GotoMonitor.putExtra("bodaID", bodaID);
                                _GotoMonitor.putExtra("bodaName", bodaName);
                                _GotoMonitor.putExtra("bodaPic", bodaPic);
                                _GotoMonitor.putExtra("bodaLat", bodaLat);
                                _GotoMonitor.putExtra("bodaLon", bodaLon);
                                _GotoMonitor.putExtra("bodaDistance", bodaDistance);
                                _GotoMonitor.putExtra("bodaPhone", bodaPhone);
                                _GotoMonitor.putExtra("missionID", MissionID);
                                _GotoMonitor.putExtra("directions", Directions);

                                if(SafeServiceContext == null){SafeServiceContext = getApplicationContext();}
                                SafeServiceContext.startActivity(_GotoMonitor);
                                // ends the service a second later, without holding up the main thread
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDestroy();
                                    }
                                }, 1000);
                            }catch (Exception ex){ex.printStackTrace();}
                        }
                    } else {
                        Log.e(TAG, "mission statuses are same status prev " + PreviousMissionStatus + " mission status current " + CurrentMissionStatus);
                    }
                }
            }else{
                Log.e(TAG, "CurrentMissionStatus is  " + CurrentMissionStatus);
            }

        }

        /**
         * Follows the ringer mode and does nothing when the phone is silent. In vibrate mode the
         * pattern means no delay, 100 ms on, 1000 ms off, 100 ms on, and -1 means it does not
         * repeat. In normal mode the default notification sound plays once.
         */
        private void notifyUser(){

          AudioManager am= (AudioManager)getSystemService(AUDIO_SERVICE);

                   switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                           Log.e("SAFENOTIFY","Silent mode");

                        break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                           Log.e("SAFENOTIFY","Vibrate mode");

                              try{

                                  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                                 long[] pattern = {0, 100, 1000, 100};

                                 v.vibrate(pattern, -1);

                              }catch (Exception e1){e1.printStackTrace();}

                            break;
                           case AudioManager.RINGER_MODE_NORMAL:
                               Log.e("SAFENOTIFY","Normal mode");

                               try{

                              Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                              Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
                              if(r.isPlaying() == false)
                              {
                                   r.play();
                              }

                           }catch (Exception e1){e1.printStackTrace();}
                            break;
                        }
        }

    }

    /**
     * Posts the booking. On success it stores MissionID and Directions and starts polling. On
     * failure onPostExecute sets "-250" and schedules a retry.
     */
    private class BookBodaAsync extends AsyncTask<String, Integer, String> {

        String query = "failed";
        String details = "couldn't connect";


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before each booking attempt, retries included, so every
            // booking starts with a fresh skip count.
            SkipCount = 0;
        }

        @Nullable
        @Override
        protected String doInBackground(String... params) { // 0 is url, 1 is data and 2 is the auth token

            try {
                Log.e(TAG, "route " + params[0] + " data " + params[1]);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                // The body is sent as UTF-8 JSON. The Auth token goes in the User-Agent header,
                // along with the app version code.
                httppost.setEntity(new StringEntity(params[1], "UTF8"));
                httppost.addHeader("Content-type", "application/json");
                httppost.addHeader("Accept", "application/json");
                httppost.addHeader("User-Agent", params[2]);
                httppost.addHeader("appversioncode", SafeConstants.APP_VERSION.toString());

                HttpResponse response = httpclient.execute(httppost);

                if (response != null) {
                    HttpEntity entity = response.getEntity();
                    String Response = EntityUtils.toString(entity);
                    // Shutting down the connection manager after the entity has been read releases
                    // this one-off client's connections.
                    httpclient.getConnectionManager().shutdown();
                    Log.e(TAG, Response);

                    //handle response

                    try {
                        JSONObject ResponseJson = (JSONObject) (new JSONTokener(Response)).nextValue();


                        // getString throws if "status" is missing, which leaves query as "failed".
                        // A status that is present but not "success" is returned as it is and is
                        // still handled as a failure.
                        query = ResponseJson.getString("status");

                        if ("success".equalsIgnoreCase(query)) {

                            // A success without "data" schedules no polling, yet onPostExecute
                            // still handles it as a success.
                            if (!ResponseJson.isNull("data")) {

                                JSONObject detailsData = ResponseJson.getJSONObject("data");

                                MissionID = detailsData.getString("missionID");
                                Directions = detailsData.getString("directions");

                                Log.e(TAG, "after booking mission " + MissionID + " trip directions " + Directions);

                                //timer Status listner

                                // no timer once the service has stopped: nothing would cancel a new one
                                if(SniffTripStatus != null){
                                    // The first poll comes after one interval and then repeats at
                                    // that interval. Each successful booking adds its own
                                    // repeating task to the same Timer.
                                    SniffTripStatus.schedule( new TimerTask() {

                                        @Override
                                        public void run() {
                                            pullBodaResponse();
                                        }

                                    },  TIMERKICK, TIMERKICK);
                                }

                            }

                        } else {
                            details = ResponseJson.getString("data").trim();

                        }


                    } catch (Exception exc) {
                        details = "something went wrong with log in ..." + exc.getMessage();
                        exc.printStackTrace();
                    }


                } else {
                    details = "GartaRa server sent to response...";
                }


            } catch (Exception e) {
                details = "something went wrong with boda booking ..." + e.getMessage();
                e.printStackTrace();
            }

            // Returns the server's status word, or "failed" if the request or parsing went wrong.
            return query;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the notification is refreshed only if one is already showing, which keeps
            // "start" silent until "notify".
            if ("success".equalsIgnoreCase(result)) {

                if (isNotificationDone) {
                    showNotification("GartaRa", message, bodaphoto);
                }

            } else {

                CurrentMissionStatus = "-250";

                // A retry is attempted only when the payload (at least 10 characters) and the
                // token (at least 3) look usable; otherwise the status becomes "-500".
                if(bookingPayLoad != null && bookingPayLoad.length() >= 10 && Auth != null && Auth.length() >= 3){

                    // sent again after the poll interval, while the service runs
                    if(SniffTripStatus != null) {
                        // One-shot retry on the Timer thread after TIMERKICK. It builds its URL
                        // from the static values current at that moment, and its own failure
                        // schedules the next retry, so retries continue until a success or until
                        // the Timer is cancelled.
                        SniffTripStatus.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                new BookBodaAsync().execute(SafeConstants.HOST.toString() + "/data/book/mission/" + UserID + "/" + bodaID + "/" + bodaPhone, bookingPayLoad, Auth);
                            }
                        }, TIMERKICK);
                    }


                }else{
                    CurrentMissionStatus = "-500";
                }

            }
        }
    }

}
