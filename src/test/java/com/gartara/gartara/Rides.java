package com.gartara.gartara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.function.BooleanSupplier;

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

    /** Runs the step, which must end the process with System.exit, without ending the test JVM. */
    static void exits(Runnable step) {
        SecurityManager keep = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            step.run();
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(keep);
        }
    }
}
