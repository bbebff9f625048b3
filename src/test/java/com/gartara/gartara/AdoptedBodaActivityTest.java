/*
 * Robolectric tests for the trip screen, opened with the same intents the trip service sends it.
 * setUp starts Rides, and Rides.get reads server paths to check what the screen changed there.
 * Each test first resets the screen's static trip fields, because they outlive any one activity.
 * The helpers open the screen with a mode, status and mission, read text by view ID, and push
 * later statuses to the same instance as new intents.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdoptedBodaActivityTest {

    private Application app;
    private ActivityController<AdoptedBodaActivity> trip;

    @Before
    public void setUp() throws Exception {
        Rides.start();
        app = RuntimeEnvironment.getApplication();
        // the trip screen keeps its trip in static fields until it exits
        AdoptedBodaActivity.MissionStatus = null;
        AdoptedBodaActivity.UserFirstName = null;
        // This is the only field reset to text rather than null. The status-3 check later expects
        // it on the status button.
        AdoptedBodaActivity.UserMembership = "Your City Ride";
        AdoptedBodaActivity.bodaID = null;
        AdoptedBodaActivity.bodaName = null;
        AdoptedBodaActivity.bodaProfileImage = null;
        AdoptedBodaActivity.MissionID = null;
        AdoptedBodaActivity.canUserExit = false;
        AdoptedBodaActivity.rateIntentClaimed = false;
        AdoptedBodaActivity.shareIntentClaimed = false;
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next setUp starts Rides fresh.
        Rides.stop();
    }

    // the intent the trip service starts the screen with
    private Intent status(String mode, String now, String missionID) {
        // Only mode, now and missionID vary between tests. The user and boda extras stay fixed, so
        // the assertions can name them.
        return new Intent(app, AdoptedBodaActivity.class).putExtra("intent_direction", "from post")
                .putExtra("mode", mode).putExtra("before", "1").putExtra("now", now).putExtra("userID", "u1")
                .putExtra("userFirstName", "Ana").putExtra("bodaID", "1").putExtra("bodaName", "Okello Peter")
                .putExtra("bodaPic", "http://rides.example/img/1.png").putExtra("missionID", missionID);
    }

    private AdoptedBodaActivity open(String mode, String now, String missionID) {
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // shown before any assertion.
        trip = Robolectric.buildActivity(AdoptedBodaActivity.class, status(mode, now, missionID)).setup();
        return trip.get();
    }

    private String text(int id) {
        return ((TextView) trip.get().findViewById(id)).getText().toString();
    }

    private void showStatus(String now) {
        // newIntent delivers to the existing instance, always in wait mode for mission 7, so
        // successive statuses update one screen.
        trip.newIntent(status("wait", now, "7"));
    }

    @Test
    public void waitModeShowsTheMessageOfEachStatus() {
        AdoptedBodaActivity screen = open("wait", "0", "7");
        // The content is expected to sit inside a SafeScrollView, checked through the parent of
        // the subparent view.
        assertTrue(screen.getWindow().getDecorView().findViewById(R.id.subparent).getParent() instanceof SafeScrollView);
        assertEquals("Enjoy the Ride", text(R.id.title));
        assertTrue(text(R.id.message).startsWith("Please sit back and relax - Okello Peter will be with you shortly."));
        assertEquals("Cancel", text(R.id.loggedinuserstatus));

        // At status 2 cancelling is still offered, but the abort button is hidden.
        showStatus("2");
        assertTrue(text(R.id.message).contains("Okello Peter is now on the way"));
        assertEquals(View.GONE, screen.findViewById(R.id.AbortButton).getVisibility());
        assertEquals("Cancel", text(R.id.loggedinuserstatus));
        // From status 3 on, the status button shows the membership text set in setUp instead of
        // Cancel.
        showStatus("3");
        assertEquals("Have a safe ride, always keep helmet on.  ", text(R.id.message));
        assertEquals("Your City Ride", text(R.id.loggedinuserstatus));
        // At -2 both buttons offer another driver or an exit.
        showStatus("-2");
        assertTrue(text(R.id.message).contains("Boda Okello Peter couldn't make it"));
        assertEquals("Call another Driver", text(R.id.loggedinuserstatus));
        assertEquals("EXIT", text(R.id.AbortButton));
        // Both -500 and -250 leave only a close button, with different messages.
        showStatus("-500");
        assertTrue(text(R.id.message).contains("lost important data"));
        assertEquals("close", text(R.id.loggedinuserstatus));
        showStatus("-250");
        assertTrue(text(R.id.message).contains("Trying again"));
        assertEquals("close", text(R.id.loggedinuserstatus));
    }

    @Test
    public void rotationRecreatesTheScreenAndKeepsTheTrip() {
        open("wait", "2", "7");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The recreated instance must show the status-2 text again, taken from the trip kept in
        // static fields.
        Rides.staysUp(() -> trip.configurationChange(landscape));
        assertTrue(text(R.id.message).contains("Okello Peter is now on the way"));
    }

    @Test
    public void cancelAbortsTheMission() throws Exception {
        // A mission obtained from Rides.book, unlike the fixed "999" that the failed-rating test
        // uses.
        String mission = Rides.book();
        AdoptedBodaActivity screen = open("wait", "0", mission);
        // At status 0 this button reads Cancel, so the click cancels the mission.
        screen.findViewById(R.id.loggedinuserstatus).performClick();
        // Cancelling finishes off the test thread, so the test polls until the title changes.
        Rides.waitFor(() -> "See you next ride ".equals(text(R.id.title)));
        assertEquals("EXIT", text(R.id.AbortButton));
        // The server's record for user u1 and boda 1 must now hold status -4.
        assertTrue(Rides.get("/data/track/mission/u1/1").contains("\"status\":\"-4\""));
    }

    @Test
    public void callAnotherDriverEndsTheMissionAndRestartsGartaRa() throws Exception {
        String mission = Rides.book();
        AdoptedBodaActivity screen = open("wait", "0", mission);
        // At status 0 the abort button offers another driver, and clicking it must end the mission
        // and start GartaRa.
        assertEquals("Call another driver", text(R.id.AbortButton));
        screen.findViewById(R.id.AbortButton).performClick();
        Rides.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(GartaRa.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Rides.get("/data/track/mission/u1/1").contains("\"status\":\"-4\""));
    }

    @Test
    public void busyRidersScreenOffersAnotherDriver() throws Exception {
        final AdoptedBodaActivity screen = open("wait", "-2", "7");
        // The click runs inside Rides.exits, and GartaRa must then be the next activity started.
        Rides.exits(() -> screen.findViewById(R.id.loggedinuserstatus).performClick());
        assertEquals(GartaRa.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void rate(AdoptedBodaActivity screen, int star) {
        CustomRatingBar bar = screen.findViewById(R.id.rating);
        // The bar is measured and laid out by hand, so each star has a real left edge for the
        // bar's touch handling to compare against.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        // Aiming one pixel inside the chosen star makes the rightmost-left-edge rule pick exactly
        // that star. Star 2 gives 2.0, as the rating test asserts.
        float x = bar.getChildAt(star - 1).getLeft() + 1;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and that single event sets the score.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        screen.findViewById(R.id.RateButton).performClick();
    }

    @Test
    public void ratingIsSentThenTheScreenThanksAndOffersSharing() throws Exception {
        String mission = Rides.book();
        // Rate mode at status -3 shows the rating panel and offers log out.
        AdoptedBodaActivity screen = open("rate", "-3", mission);
        assertEquals("Rate Boda", text(R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rate_layout).getVisibility());
        assertEquals("How would you  rate \nOkello Peter ? ", text(R.id.rate_hint));
        assertEquals("log out", text(R.id.loggedinuserstatus));

        rate(screen, 2);
        Rides.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareExperienceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Okello Peter", share.getStringExtra("boda_name"));
        // The boda's rate, read back through the nearby list for the test position, must now be
        // 2.0.
        assertTrue(Rides.get("/data/bodas/0.3146/32.5811").contains("\"rate\":\"2.0\""));

        // A pause and resume after the share screen opened must show the thank-you state.
        trip.pause().resume();
        assertEquals("Thank you for rating", text(R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ShareButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ExitButton).getVisibility());
    }

    @Test
    public void failedRatingBringsTheControlsBack() throws Exception {
        // Mission "999" is used here so that sending the rating fails.
        AdoptedBodaActivity screen = open("rate", "-3", "999");
        rate(screen, 4);
        Rides.waitFor(() -> text(R.id.rate_hint).contains("We weren't able to send your rating"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.RateButton).getVisibility());
        // No share screen may start after the failure.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheRideAndExitClosesBothScreens() {
        AdoptedBodaActivity screen = open("rate", "-3", "7");
        // Share must open a chooser wrapping a send intent whose text starts with the boda's name.
        screen.findViewById(R.id.ShareButton).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My Ride with Okello Peter"));

        // The share screen is built on its own, with the extras the trip screen passes to it.
        ActivityController<ShareExperienceActivity> thanks = Robolectric.buildActivity(ShareExperienceActivity.class,
                new Intent().putExtra("share_message", "Thank you").putExtra("boda_name", "Okello Peter")).setup();
        thanks.get().findViewById(R.id.iShareButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        thanks.get().findViewById(R.id.iExitButton).performClick();
        assertTrue(thanks.get().isFinishing());
        // Destroying the share screen after its exit must leave the trip screen finishing as well.
        thanks.pause().stop().destroy();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logOutClearsTheLoginAndEnds() throws Exception {
        // A login is stored first, so the test can show that log out removes it.
        Rides.signedIn(app);
        final AdoptedBodaActivity screen = open("rate", "-3", "7");
        Rides.exits(() -> screen.findViewById(R.id.loggedinuserstatus).performClick());
        assertNull(User.getSafeLocalLogin(app));
    }

    @Test
    public void backLeavesTheTripRunningUntilItMayExit() throws Exception {
        final AdoptedBodaActivity screen = open("wait", "0", "7");
        // Back during a trip must go to the home screen and keep the mission in its static field.
        screen.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("7", AdoptedBodaActivity.MissionID);

        // Reports the tracker service as running, so leaving the trip has a service to send stop
        // to.
        ActivityManager.RunningServiceInfo tracker = new ActivityManager.RunningServiceInfo();
        tracker.service = new ComponentName(app, BodaClientCMDaemon.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(tracker));
        // After -500 the screen may exit, so the next back press ends it, stops the service and
        // clears the static trip fields.
        showStatus("-500");
        Rides.exits(() -> screen.onBackPressed());
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertNull(AdoptedBodaActivity.MissionID);
        assertNull(AdoptedBodaActivity.bodaName);
    }
}
