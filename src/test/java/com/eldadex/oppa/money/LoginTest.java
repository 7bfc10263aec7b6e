/*
 * Drives LoginActivity's promo question, privacy link and Google sign-in with Google's answer
 * faked: signInWith takes the intent the activity started for a result and answers it with an
 * account, or with a cancel when given null. Accounts come from GoogleSignInAccount.zaa with fixed
 * values, so tests can check what AppPreferences stores and what the backend records.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldadex.oppa.money.api.Friends;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.eldadex.oppa.money.ui.activity.LoginActivity;
import com.example.bottomnavigation.ui.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class LoginTest extends AppTestBase {

    @Test
    public void promoQuestionAndPrivacyLink() {
        LoginActivity login = launch(LoginActivity.class, null).get();
        TextView promoTV = login.findViewById(R.id.promoTV);
        login.findViewById(R.id.yesBTN).performClick();
        assertEquals(app.getString(R.string.enter_promo), promoTV.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.promoET).getVisibility());
        login.findViewById(R.id.noBTN).performClick();
        assertEquals(app.getString(R.string.do_you_have_promo), promoTV.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.promoET).getVisibility());

        login.findViewById(R.id.privacyTV).performClick();
        Intent link = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Only the link's prefix is checked.
        assertTrue(link.getDataString().startsWith("https://docs.google.com/"));
    }

    @Test
    public void signInWithPromoRegistersAFriendAndOpensTheMainScreen() {
        startBackend(null);
        String referrerId = signIn("g-referrer", "");
        // Clears the token signIn stored, so the later check sees only the token the login flow
        // saves.
        AppPreferences.INSTANCE.setToken(app, "");

        // The referrer's _id is typed as the promo, which makes the new worker its friend.
        LoginActivity login = signInWith("g-new", referrerId, account("g-new"));
        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The stored token is the account's ID token, and the device id is the ANDROID_ID that
        // signInWith set.
        assertEquals("id-token-g-new", AppPreferences.INSTANCE.getToken(app));
        assertEquals("g-new", AppPreferences.INSTANCE.getMyId(app));
        assertEquals("android-1", AppPreferences.INSTANCE.getMyDeviceId(app));
        assertEquals("g-new@example.org", AppPreferences.INSTANCE.getEmail(app));

        Friends[] friends = api.getMyFriends("g-referrer", "", 5).blockingFirst().getFriends();
        assertEquals(1, friends.length);
        // The friend's nick is the account's display name.
        assertEquals("New Worker", friends[0].getNick_name());

        MainActivity screen = launch(MainActivity.class, main).get();
        TextView coins = screen.findViewById(R.id.coinsCountTV);
        // The balance arrives from another thread; a fresh worker shows 0.0.
        waitFor(() -> coins.getVisibility() == View.VISIBLE);
        assertEquals("0.0", coins.getText().toString());
    }

    @Test
    public void anAccountWithoutAPhotoRegistersToo() {
        startBackend(null);
        // The photo argument is null here, where account gives a URI.
        GoogleSignInAccount noPhoto = GoogleSignInAccount.zaa("g-plain", "id-token-g-plain", "g-plain@example.org",
                "Plain Worker", "Plain", "Worker", null, 3600L, "g-plain", Collections.emptySet());
        LoginActivity login = signInWith("g-plain", "", noPhoto);
        assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void aRefusedRegistrationIsToasted() {
        startBackend(null);
        // A promo the backend does not know makes it refuse the registration.
        LoginActivity login = signInWith("g-new", "no-such-promo", account("g-new"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no-such-promo"));
        // No screen starts after a refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aCancelledSignInStoresNothing() {
        startBackend(null);
        LoginActivity login = signInWith("g-new", "", null);
        // The pause and a one-pass waitFor let any late work run before checking that nothing was
        // stored.
        sleep(300);
        waitFor(() -> true);
        // An empty token and id mean nothing was saved.
        assertEquals("", AppPreferences.INSTANCE.getToken(app));
        assertEquals("", AppPreferences.INSTANCE.getMyId(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private GoogleSignInAccount account(String id) {
        return GoogleSignInAccount.zaa(id, "id-token-" + id, id + "@example.org", "New Worker", "New",
                "Worker", Uri.parse("https://photos.example/" + id + ".png"), 3600L, id, Collections.emptySet());
    }

    /** Types the promo, taps sign-in and continue, then hands back Google's answer. */
    private LoginActivity signInWith(String id, String promo, GoogleSignInAccount account) {
        // Fixes the device id the login flow is expected to store.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        LoginActivity login = launch(LoginActivity.class, null).get();
        // yes shows the promo field before the text is typed.
        login.findViewById(R.id.yesBTN).performClick();
        ((EditText) login.findViewById(R.id.promoET)).setText(promo);
        // Sign-in brings up a dialog first; its positive button is what starts Google's screen.
        login.findViewById(R.id.signBTN).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // The sign-in intent is also queued as a plain start; taking it off keeps waitForStarted
        // and the assertNull checks from seeing it.
        shadowOf(login).getNextStartedActivity();
        Intent answer = new Intent();
        // With a null account the answer carries no extras and comes back as RESULT_CANCELED.
        if (account != null) {
            answer.putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        }
        // Delivers the faked answer to the activity as the result of the sign-in request.
        shadowOf(login).receiveResult(google.intent, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        return login;
    }
}
