/*
 * Checks the encrypted login vault and the conflict queue that User keeps in the default shared
 * preferences. Robolectric gives each test fresh preferences, so every test starts with no login
 * and an empty queue.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginIsKeptEncryptedUntilLogout() {
        String login = "{\"firstname\":\"Ana\",\"email\":\"ana@example.com\"}";
        User.updateSafeLocalLogin(login, app);
        String vault = PreferenceManager.getDefaultSharedPreferences(app).getString("Safevault", "");
        // The stored Safevault value must not contain the e-mail in plain text, while reading it
        // back gives the exact JSON that was written.
        assertFalse(vault.contains("ana@example.com"));
        assertEquals(login, User.getSafeLocalLogin(app));

        // Logout must drop both the vault and the user id; a User made after logout must report no
        // id.
        new User().setUserID("u1");
        User.logout(app);
        assertNull(User.getSafeLocalLogin(app));
        assertNull(new User().getUserID());
    }

    @Test
    public void unreadableVaultGivesNoLogin() {
        // A value too short to be cipher text, and a longer Base64-shaped value not written by
        // updateSafeLocalLogin, must both read back as null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Safevault", "short").commit();
        assertNull(User.getSafeLocalLogin(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Safevault", "bm90IGEgY2lwaGVyIHRleHQgYXQgYWxsLCBqdXN0IHRleHQ=").commit();
        assertNull(User.getSafeLocalLogin(app));
    }

    @Test
    public void conflictsQueueUp() throws Exception {
        // Conflicts of different types queue in arrival order, one JSON object per call.
        User.registerConflict(new JSONObject().put("type", "payment").put("mission", "7"), app);
        User.registerConflict(new JSONObject().put("type", "rating").put("mission", "8"), app);
        JSONArray queue = new JSONArray(User.getConflicts(app));
        assertEquals(2, queue.length());
        assertEquals("payment", queue.getJSONObject(0).getString("type"));
        assertEquals("8", queue.getJSONObject(1).getString("mission"));
    }

    @Test
    public void conflictOfAQueuedTypeIsNotQueuedAgain() throws Exception {
        User.registerConflict(new JSONObject().put("type", "rating").put("rating", "4"), app);
        // A second conflict of a type already queued still returns true, but it is not added; the
        // queue keeps the first one, with rating 4.
        assertTrue(User.registerConflict(new JSONObject().put("type", "rating").put("rating", "2"), app));
        JSONArray queue = new JSONArray(User.getConflicts(app));
        assertEquals(1, queue.length());
        assertEquals("4", queue.getJSONObject(0).getString("rating"));
    }
}
