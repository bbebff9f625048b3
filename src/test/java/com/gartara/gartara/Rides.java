package com.gartara.gartara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import rides.RideServer;

/**
 * Test helpers: the ride-server replacement on this machine's port 80 (rides.example points here
 * through the test JVM's hosts file), waiting on the main looper, and a guard for System.exit.
 */
final class Rides {

    static RideServer server;

    static void start() throws Exception {
        server = new RideServer(Paths.get("stubs/server/rides"));
        server.start(80);
    }

    static void stop() {
        server.stop();
    }

    // what a person playing the rider, or the test, asks the server
    static String get(String path) throws Exception {
        try (InputStream in = new URL(SafeConstants.HOST + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // books rider 1 for user u1 as the trip service does, and gives the mission's id
    static String book() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SafeConstants.HOST + "/data/book/mission/u1/1/0772000111").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", Utils.md5("0772000111u11"));
        c.getOutputStream().write("{\"userLat\":\"0.3146\",\"userLon\":\"32.5811\"}".getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("missionID");
    }

    static void signedIn(Context ctx) {
        User.updateSafeLocalLogin("{\"firstname\":\"Ana\",\"lastname\":\"Lopez\",\"email\":\"ana@example.com\",\"userID\":\"u1\"}", ctx);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the step, which must end the process with System.exit (at once or from a thread it
     * starts), without ending the test JVM: the exit is refused until the exiting thread is done.
     */
    static void exits(Runnable step) throws InterruptedException {
        final CountDownLatch exited = new CountDownLatch(1);
        final Thread[] exiting = new Thread[1];
        SecurityManager keep = refuseExit(() -> {
            exiting[0] = Thread.currentThread();
            exited.countDown();
        });
        try {
            try {
                step.run();
            } catch (SecurityException expected) {
            }
            if (!exited.await(10, TimeUnit.SECONDS)) {
                fail("no exit");
            }
            if (exiting[0] != Thread.currentThread()) {
                exiting[0].join(10000);
            }
        } finally {
            System.setSecurityManager(keep);
        }
    }

    // Runs the step with System.exit refused: an exit throws SecurityException and fails the test.
    static void staysUp(Runnable step) {
        SecurityManager keep = refuseExit(() -> { });
        try {
            step.run();
        } finally {
            System.setSecurityManager(keep);
        }
    }

    // refuses System.exit after telling onExit, and gives the manager to put back afterwards
    private static SecurityManager refuseExit(final Runnable onExit) {
        SecurityManager keep = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                onExit.run();
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        return keep;
    }
}
