/*
 * Drives the GartaRa main activity end to end under Robolectric against the local ride server,
 * which Rides starts before each test and stops after it. Each test first sets up the shadowed
 * system services (last known GPS fix, SIM state, network, a stored login) and only then builds
 * the activity; the no-position test shows the order matters, since a build without a fix reports
 * that location is off. The rider list fills in later, so bodas() waits until the list has an
 * adapter before any row is read. Rows come from calling the adapter's getView directly, not from
 * laying out the list.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GartaRaTest {

    /**
     * The Robolectric application for the current test; the tests read started activities and
     * services back from its shadow.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Rides.start puts a new RideServer on port 80 into Rides.server, serving
        // stubs/server/rides. tearDown's stop needs that instance, which is why the no-server test
        // restarts it in a finally.
        Rides.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Rides.stop();
    }

    /**
     * Plants a last known GPS fix of latitude 0.3146 and longitude 32.5811. That latitude returns
     * as the userLat string "0.3146" in the trip-service intent checked by the call test.
     */
    private void locate() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.3146);
        here.setLongitude(32.5811);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Gives the rider list once it has an adapter. waitFor polls for up to 20 seconds, idling the
     * main looper every 20 ms so work posted by the activity can run.
     */
    private ListView bodas(GartaRa start) throws InterruptedException {
        final ListView list = start.findViewById(R.id.boda_listview);
        Rides.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Passes null as the view to reuse, so the adapter has to build the row itself; the recycled
     * case is tested separately with a non-null view.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserSignsInThenSeesTheNearestBodas() throws Exception {
        locate();
        GartaRa start = Robolectric.buildActivity(GartaRa.class).setup().get();
        Intent signIn = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(GoogleActivity.class.getName(), signIn.getComponent().getClassName());

        // These extras match what GoogleActivity hands back on continue (status proceed plus names
        // and e-mail), as GoogleActivityTest asserts.
        shadowOf(start).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("status", "proceed")
                .putExtra("firstname", "Ana").putExtra("lastname", "Lopez").putExtra("email", "ana@example.com"));
        ListView list = bodas(start);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Okello Peter", text(first, R.id.BodaName));
        assertEquals("UEB 123K", text(first, R.id.BodaPlate));
        assertEquals("4.5", text(first, R.id.BodaRate));
        assertEquals("46 m", text(first, R.id.BodaDistance));
        // The rating bar in the row must hold the same 4.5 that the rate text shows.
        assertEquals(4.5f, ((CustomRatingBar) first.findViewById(R.id.BodaRateTag)).getScore(), 0);
        assertEquals("2.3 km", text(row(list, 2), R.id.BodaDistance));
        // a recycled row is bound again
        assertEquals("Mugisha John", text(list.getAdapter().getView(2, first, list), R.id.BodaName));
        assertEquals("Welcome Ana", ((TextView) start.findViewById(R.id.main_user)).getText().toString());
        // The user id kept in GartaRa._UserID is the MD5 of the e-mail, using the app's own
        // Utils.md5.
        assertEquals(Utils.md5("ana@example.com"), GartaRa._UserID);

        // Empties the queue of started activities so the next assert sees only what the second
        // start launches. With the login now stored, no sign-in screen may be started.
        shadowOf(app).clearNextStartedActivities();
        GartaRa again = Robolectric.buildActivity(GartaRa.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(3, bodas(again).getAdapter().getCount());
    }

    @Test
    public void cancelledSignInEndsTheApp() {
        GartaRa start = Robolectric.buildActivity(GartaRa.class).setup().get();
        Intent signIn = shadowOf(start).getNextStartedActivityForResult().intent;
        // The cancel arrives with RESULT_OK, so the activity has to act on the status extra rather
        // than on the result code.
        shadowOf(start).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("status", "cancel"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void userIsToldWhenThereIsNoPositionOrNoServer() throws Exception {
        // A stored login (user id u1) skips sign-in. No fix is planted yet, so the first start
        // must ask the user to turn location on.
        Rides.signedIn(app);
        GartaRa start = Robolectric.buildActivity(GartaRa.class).setup().get();
        TextView message = start.findViewById(R.id.main_message);
        assertTrue(message.getText().toString().contains("turn on location"));

        locate();
        // With a fix but no server, the failure text shows up only later and is therefore polled
        // for. The finally restarts the server so tearDown has one to stop.
        Rides.stop();
        try {
            final TextView failed = (TextView) Robolectric.buildActivity(GartaRa.class).setup().get().findViewById(R.id.main_message);
            Rides.waitFor(() -> failed.getText().toString().contains("could not reach"));
        } finally {
            Rides.start();
        }
    }

    @Test
    public void callWithReadySimCallsBooksAndFollowsTheCall() throws Exception {
        Rides.signedIn(app);
        locate();
        ListView list = bodas(Robolectric.buildActivity(GartaRa.class).setup().get());
        // Row 1 is the rider with id 2 and phone 0701000222, as the asserts below expect.
        row(list, 1).findViewById(R.id.callButton).performClick();

        // A ready SIM gives a direct ACTION_CALL and starts the trip service with action start
        // plus rider and user details. The u1 comes from the stored login.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0701000222", call.getDataString());
        Intent trip = shadowOf(app).getNextStartedService();
        assertEquals("start", trip.getStringExtra("action"));
        assertEquals("2", trip.getStringExtra("bodaID"));
        assertEquals("u1", trip.getStringExtra("userID"));
        assertEquals("0.3146", trip.getStringExtra("userLat"));
        assertEquals("http://rides.example/img/2.png", trip.getStringExtra("bodaPic"));
        // After booking, the list must change so that Nakato Grace heads it. This is awaited
        // because the change arrives later than the click.
        Rides.waitFor(() -> "Nakato Grace".equals(text(row(list, 0), R.id.BodaName)));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the call is off-hook nothing is started. Going back to idle starts notify and then
        // onupdate, in that order.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("notify", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertEquals("onupdate", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void callWithoutSimOpensTheDialer() throws Exception {
        Rides.signedIn(app);
        locate();
        // An absent SIM makes the button toast a warning and open the dialer with ACTION_DIAL
        // instead of calling. The service then receives notify_start rather than start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ListView list = bodas(Robolectric.buildActivity(GartaRa.class).setup().get());
        row(list, 0).findViewById(R.id.callButton).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device SIM is not ready"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("notify_start", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void callIsRefusedForAShortNumberOrWithoutInternet() {
        GartaRa start = Robolectric.buildActivity(GartaRa.class).setup().get();
        Boda boda = new Boda();
        // A four-digit number is refused with a toast while the network is still up.
        boda.setBodaPhone("0772");
        boda.setBodaDistance("500");
        ArrayList<Boda> one = new ArrayList<Boda>();
        one.add(boda);
        BodaListAdapter adapter = new BodaListAdapter(start, one, start, "u1", "0.3", "32.5", "Bronze", "Ana");
        adapter.getView(0, null, null).findViewById(R.id.callButton).performClick();
        assertEquals("telephone number 0772 does not seem to be valid", ShadowToast.getTextOfLatestToast());

        // Removing the active network makes the same click refuse for lack of internet. Neither
        // refusal may start the trip service.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        adapter.getView(0, null, null).findViewById(R.id.callButton).performClick();
        assertEquals("We do still need internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
