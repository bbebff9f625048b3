/*
 * Tests the Google sign-in screen against the stub GoogleApiClient, which signs in with the first
 * AccountManager account of type com.google. open() idles the main looper after setup because the
 * stub answers connect() through a posted runnable; without the idle no callback would have run.
 * addAccount seeds that account with a user-data bundle whose fields come back in the screen's
 * result. Tests that need the chooser simply add no account, or remove it, before connecting.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {

    private GoogleActivity open() {
        GoogleActivity screen = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * The bundle's displayName, image and url reappear in the result as the split first and last
     * names, pic and profile.
     */
    private void addAccount() {
        Bundle data = new Bundle();
        data.putString("displayName", "Ana Lopez");
        data.putString("image", "https://photos.example/ana?sz=50");
        data.putString("url", "https://profiles.example/ana");
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("ana@example.com", "com.google"), null, data);
    }

    @Test
    public void signedInAccountContinuesWithItsProfile() {
        addAccount();
        GoogleActivity screen = open();
        // The shown name has three spaces between the first and last name.
        assertEquals("Ana   Lopez", ((TextView) screen.findViewById(R.id.g_user_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.g_login_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.g_continueLogin).getVisibility());

        screen.findViewById(R.id.g_continueLogin).performClick();
        Intent profile = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("proceed", profile.getStringExtra("status"));
        assertEquals("Ana", profile.getStringExtra("firstname"));
        assertEquals("Lopez", profile.getStringExtra("lastname"));
        assertEquals("ana@example.com", profile.getStringExtra("email"));
        // The photo URL's sz=50 comes back as sz=400 in the pic extra.
        assertEquals("https://photos.example/ana?sz=400", profile.getStringExtra("pic"));
        assertEquals("https://profiles.example/ana", profile.getStringExtra("profile"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAccountSignInOpensTheChooserAndContinueWaits() {
        GoogleActivity screen = open();
        // With no connected account, continue only toasts and hands back nothing.
        screen.findViewById(R.id.g_continueLogin).performClick();
        assertEquals("Please wait for Google+ sign in", ShadowToast.getTextOfLatestToast());

        // Sign in starts the resolution of the stub's SIGN_IN_REQUIRED failure, which is the
        // platform account chooser.
        screen.findViewById(R.id.g_login_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());

        // the account chosen there signs the user in
        addAccount();
        // The chooser's result carries no data. The name appears only after the looper idles, so
        // the stub's posted connect answer must run before the assert.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana   Lopez", ((TextView) screen.findViewById(R.id.g_user_name)).getText().toString());
    }

    @Test
    public void backSignsOutAndHandsBackCancel() {
        addAccount();
        GoogleActivity screen = open();
        // Back must hand back status cancel and finish the screen.
        screen.onBackPressed();
        assertEquals("cancel", shadowOf(screen).getResultIntent().getStringExtra("status"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failureWithoutResolutionShowsTheErrorDialogAndSignInTriesAgain() {
        addAccount();
        GoogleActivity screen = open();
        // A failure with a null resolution cannot be resolved, so the error dialog is expected;
        // the stub's dialog names SERVICE_MISSING.
        screen.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("SERVICE_MISSING"));

        // with no failure that has a resolution, sign in connects again and offers the chooser
        AccountManager.get(screen).removeAccountExplicitly(new Account("ana@example.com", "com.google"));
        // With the account gone, the stub's next connect fails with SIGN_IN_REQUIRED. After the
        // idle, the chooser is started again.
        screen.findViewById(R.id.g_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
    }
}
