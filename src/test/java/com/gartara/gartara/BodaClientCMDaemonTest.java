/*
 * Robolectric tests for the trip service. Each test starts it with a full booking intent, waits
 * for the booking to appear through its static MissionID and Directions, and then sends rider
 * answers through Rides.get. It then checks the notification, small icon and trip-screen intent
 * that the service produces. setUp shortens the poll interval by reflection so the waits stay
 * short.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BodaClientCMDaemonTest {

    private Application app;
    private ServiceController<BodaClientCMDaemon> trip;

    @Before
    public void setUp() throws Exception {
        Rides.start();
        app = RuntimeEnvironment.getApplication();
        // polls every second instead of every ten
        Field kick = BodaClientCMDaemon.class.getDeclaredField("TIMERKICK");
        // Reflection reaches the private static field. It is set before any service is built, so
        // every test runs at the shorter interval.
        kick.setAccessible(true);
        kick.setInt(null, 1000);
    }

    @After
    public void tearDown() {
        // Every test assigns trip through start, so the service is destroyed after each test
        // before Rides stops.
        trip.destroy();
        Rides.stop();
    }

    private void start(String action) {
        // create() then startCommand runs onCreate and onStartCommand, with start ID 1, on the
        // intent that carries the whole booking.
        trip = Robolectric.buildService(BodaClientCMDaemon.class, new Intent().putExtra("action", action)
                .putExtra("userID", "u1").putExtra("userLat", "0.3146").putExtra("userLon", "32.5811")
                .putExtra("userMembership", "Bronze").putExtra("userFirstName", "Ana")
                .putExtra("bodaID", "1").putExtra("bodaName", "Okello Peter").putExtra("bodaPhone", "0772000111")
                .putExtra("bodaLat", "0.315").putExtra("bodaLon", "32.581").putExtra("bodaDistance", "46")
                .putExtra("bodaPic", "http://rides.example/img/1.png")).create().startCommand(0, 1);
    }

    private void command(String action) {
        // Later commands reach the same instance with start ID 2 and only an action extra.
        trip.withIntent(new Intent().putExtra("action", action)).startCommand(0, 2);
    }

    private Notification notification() {
        // The service posts under notification ID 1, and null here means nothing is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notified() {
        Notification shown = notification();
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void booked() throws Exception {
        // Booking is done once the service holds a mission ID. The boda's latitude is above the
        // user's, hence "north", and the 46 m is the passed distance.
        Rides.waitFor(() -> BodaClientCMDaemon.MissionID != null);
        assertTrue(BodaClientCMDaemon.Directions, BodaClientCMDaemon.Directions.startsWith("Okello Peter is 46 m north"));
    }

    private void answer(String answer) throws Exception {
        // Each answer is a request for the current mission, and the server must report success
        // before the service can see it.
        assertTrue(Rides.get("/data/response/mission/" + BodaClientCMDaemon.MissionID + "/" + answer).contains("success"));
    }

    @Test
    public void bookedTripNotifiesTheRidersAnswers() throws Exception {
        start("start");
        booked();
        // Booking alone posts nothing; the notification waits for the notify command.
        assertNull(notification());
        command("notify");
        assertEquals("gartara ride with Okello Peter", notified());

        answer("ack");
        Rides.waitFor(() -> "Okello Peter acknowledged your request".equals(notified()));
        // Each answer also switches the small icon.
        assertEquals(R.drawable.ic_launcher, notification().getSmallIcon().getResId());
        answer("pickup");
        Rides.waitFor(() -> "Put on helmet & enjoy the ride - GartaRa".equals(notified()));
        assertEquals(R.drawable.helmet, notification().getSmallIcon().getResId());
    }

    // the trip screen that the service opens once the rider has given the answer
    private Intent tripScreenAfter(String riderAnswer) throws Exception {
        start("start");
        booked();
        command("notify");
        answer(riderAnswer);
        Rides.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void endedTripOpensTheRateScreen() throws Exception {
        Intent screen = tripScreenAfter("done");
        assertEquals(AdoptedBodaActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("rate", screen.getStringExtra("mode"));
        assertEquals("-3", screen.getStringExtra("now"));
        // the service ends a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the service has ended, the notification is gone.
        assertNull(notification());
    }

    @Test
    public void busyRiderOpensTheTripScreenWithTheFailure() throws Exception {
        Intent screen = tripScreenAfter("busy");
        assertEquals("wait", screen.getStringExtra("mode"));
        assertEquals("-2", screen.getStringExtra("now"));
    }

    @Test
    public void failedBookingIsSentAgainAfterThePollInterval() throws Exception {
        // With Rides stopped, the booking fails and the service's status becomes -250.
        Rides.stop();
        start("start");
        Rides.waitFor(() -> "-250".equals(BodaClientCMDaemon.CurrentMissionStatus));
        Rides.start();
        // the poll interval (1 s here) has not passed since the failure
        long up = System.currentTimeMillis() + 300;
        // Waits 300 ms or until a mission appears, and no mission may appear within that time.
        Rides.waitFor(() -> System.currentTimeMillis() > up || BodaClientCMDaemon.MissionID != null);
        assertNull(BodaClientCMDaemon.MissionID);
        // After the full interval the retry books the trip.
        booked();
    }

    @Test
    public void dialledTripNotifiesAtOnceAndOpensTheTripScreenOnUpdate() throws Exception {
        start("notify_start");
        // notify_start posts a waiting notification at once, before the booking completes.
        assertEquals(" waiting on Okello Peter  for a pick up.", notified());
        booked();
        // onupdate opens the trip screen in wait mode for the booked mission.
        command("onupdate");
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("wait", screen.getStringExtra("mode"));
        assertEquals("Okello Peter", screen.getStringExtra("bodaName"));
        assertEquals(BodaClientCMDaemon.MissionID, screen.getStringExtra("missionID"));

        command("stop");
        // The stop command removes the notification.
        assertNull(notification());
    }
}
