/*
 * Robolectric tests for the app's start: where SplashActivity routes depending on whether a login
 * is stored, and how LoginActivity handles accepted, refused and device-limited logins. One
 * XtreamStandIn and one SignInStandIn built from it are shared by the whole class; the
 * device-limit tests start an extra SignInStandIn with options and close it through
 * try-with-resources. submit stores signin_url, opens a fresh login screen, fills the form and
 * presses submit. await idles the main looper until the async reply shows, and dialogAfter waits
 * for a dialog other than the given one, so each step of a dialog chain can be followed.
 */
package com.brivetor.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lusoplay.player.R;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Prefs;
import unnamed.SignInStandIn;
import unnamed.XtreamStandIn;

/** The start: the splash's routing, and the login against the Xtream and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both are shared by every test in the class; they are started once and closed once.
     */
    private static XtreamStandIn xtream;
    private static SignInStandIn signIn;

    @BeforeClass
    public static void startServers() throws Exception {
        xtream = XtreamStandIn.start();
        // Built from the xtream server, so it must start after it.
        signIn = SignInStandIn.start(xtream);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Closed in the reverse order of starting, so the sign-in server goes before the xtream
        // server it was built from.
        signIn.close();
        xtream.close();
    }

    /**
     * A new Prefs over the application's preferences on each call, so reads see what the screens
     * stored.
     */
    private static Prefs prefs() {
        return new Prefs(RuntimeEnvironment.getApplication());
    }

    private static String next(Activity activity) {
        // Takes the next started intent off the activity's queue, so a second call sees the one
        // after it, and returns its target class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs the main looper until the condition holds, while the IO work finishes. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Background replies are posted to the main looper, which runs only when idled, so each
        // pass idles it, then checks, then sleeps 20 ms; after 10 s assertTrue fails with "timed
        // out".
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** A fresh login screen, using the given sign-in service, with the line typed in and submitted. */
    private static LoginActivity submit(String signInUrl, String password) {
        // Stored before the activity is built, so the screen uses the sign-in URL given here.
        prefs().preferences.edit().putString("signin_url", signInUrl).apply();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_server)).setText(xtream.baseUrl);
        ((EditText) activity.findViewById(R.id.login_user)).setText(xtream.user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // The login's reply arrives later; callers wait for it with await or dialogAfter.
        activity.findViewById(R.id.login_submit).performClick();
        return activity;
    }

    private static AlertDialog dialogAfter(Dialog previous) throws InterruptedException {
        // Passing the previous dialog makes the wait ignore it while it is still the latest; with
        // null, any dialog counts.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the device in the list and presses "Remover"; the next dialog is the list again. */
    private static AlertDialog remove(AlertDialog list, int position) throws InterruptedException {
        ListView view = list.getListView();
        // The row's view comes from the adapter, so the click carries the same view a real tap
        // would.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal replaces the list with a new dialog, so this waits for one other than the old
        // list.
        return dialogAfter(list);
    }

    @Test
    public void splashOpensTheLoginWithoutAStoredLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpensTheMainScreenWithAStoredLogin() {
        // A username together with a session counts as a stored login, so the splash goes to
        // MainActivity.
        prefs().setUsername("demo");
        prefs().setSession("s-1");
        assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    @Test
    public void acceptedLoginStoresTheSessionAndOpensTheMainScreen() throws Exception {
        LoginActivity login = submit(signIn.baseUrl, xtream.password);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
        // Only a non-empty session is required, since its value comes from the sign-in server.
        assertTrue(prefs().session().length() > 0);
        assertEquals("demo", prefs().username());
        assertEquals(xtream.baseUrl, prefs().serverUrl());
    }

    @Test
    public void refusedLineShowsTheServersMessage() throws Exception {
        // A wrong password, so the service refuses the login and its message is shown.
        LoginActivity login = submit(signIn.baseUrl, "errada");
        TextView error = login.findViewById(R.id.login_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Utilizador ou palavra-passe incorretos.", error.getText().toString());
        TextView submit = login.findViewById(R.id.login_submit);
        // After the refusal, the button is enabled again with its normal label, no session is
        // stored, and no screen is started.
        assertTrue(submit.isEnabled());
        assertEquals("Entrar", submit.getText().toString());
        assertEquals("", prefs().session());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void deviceLimitThenRemovalLetsTheLoginIn() throws Exception {
        // A sign-in server that allows one device and already lists one named "TV da sala", so
        // this login hits the limit.
        try (SignInStandIn full = SignInStandIn.start(xtream, "--limit", "1", "--device", "tv=TV da sala")) {
            LoginActivity login = submit(full.baseUrl, xtream.password);
            // Null: the limit dialog is the first dialog in this test.
            AlertDialog limit = dialogAfter(null);
            assertEquals("Limite de dispositivos atingido.", ((TextView) login.findViewById(R.id.login_error)).getText().toString());
            assertTrue(((TextView) limit.findViewById(android.R.id.message)).getText().toString().startsWith("Esta linha já está a ser usada"));
            // The neutral button opens the list of registered devices.
            limit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AlertDialog list = dialogAfter(limit);
            assertEquals("TV da sala", list.getListView().getAdapter().getItem(0));
            AlertDialog after = remove(list, 0);
            assertEquals("Dispositivo removido.", ShadowToast.getTextOfLatestToast());
            // After the removal, the new list is empty.
            assertEquals(0, after.getListView().getAdapter().getCount());
            // Closing the list after a removal submits the login again, which now gets in.
            after.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            await(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), next(login));
        }
    }

    @Test
    public void removalTheServiceRefusesLeavesTheListAsItWas() throws Exception {
        // Same limit, but the server refuses removal, so the toast gives the provider's message.
        try (SignInStandIn full = SignInStandIn.start(xtream, "--limit", "1", "--device", "tv=TV da sala", "--no-removal")) {
            submit(full.baseUrl, xtream.password);
            AlertDialog limit = dialogAfter(null);
            limit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AlertDialog after = remove(dialogAfter(limit), 0);
            assertEquals("O fornecedor não permite remover dispositivos aqui. Contacte o fornecedor.", ShadowToast.getTextOfLatestToast());
            assertEquals("TV da sala", after.getListView().getAdapter().getItem(0));
            // The device is still listed, and still checked at position 0, as it was before.
            assertEquals(0, after.getListView().getCheckedItemPosition());
        }
    }
}
