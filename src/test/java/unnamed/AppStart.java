/*
 * Runs the app's start as a walk through its screens under Robolectric, with a main method so it
 * can be run as a program as well as a test. start() opens an XtreamStandIn and a SignInStandIn,
 * stores signin_url, and takes the app's launcher intent. Up to twelve times, it builds the screen
 * that intent names and lets it settle until its texts stop changing. It then prints those texts
 * and writes a PNG with show, fills in and submits the form if the screen is LoginActivity, and
 * follows next() to whatever screen is started. The previous screen is paused and stopped only
 * after the new one is set up, and destroyed if it was finishing.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivetor.player.ui.LoginActivity;
import com.lusoplay.player.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the app as Android runs it, under Robolectric, against the stand-ins. The
 * launcher intent opens the first screen, then each screen the app starts is opened in turn; each
 * one's texts are printed and its picture written to target/screens/. The sign-in setting points
 * at the sign-in stand-in; the line is typed on the login screen.
 * Run with: mvn -B -o -Pstart test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppStart {
    /**
     * JUnitCore runs the class as a test, so the Robolectric runner and its config apply even when
     * it is started from main.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Robolectric's threads keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (XtreamStandIn xtream = XtreamStandIn.start(); SignInStandIn signIn = SignInStandIn.start(xtream)) {
            System.out.println("Xtream stand-in " + xtream.baseUrl + ", sign-in stand-in " + signIn.baseUrl);
            Context app = RuntimeEnvironment.getApplication();
            new Prefs(app).preferences.edit().putString("signin_url", signIn.baseUrl).apply();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher intent: " + intent);
            ActivityController<? extends Activity> previous = null;
            // The loop ends when no screen is started, or after 12 screens if screens keep
            // starting one another.
            for (int n = 1; intent != null && n <= 12; n++) {
                // The started intent names its target by class name; asSubclass throws if that
                // class is not an Activity.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed on, so its extras reach the new screen as they would on a
                // device.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
                if (previous != null) {
                    // Android starts the new activity before pausing and stopping the one that
                    // launched it; this mirrors that order.
                    previous.pause().stop();
                    if (previous.get().isFinishing()) previous.destroy();
                }
                Activity activity = controller.get();
                settle(activity);
                // The title is numbered by step, as in "2. LoginActivity", and notes a screen that
                // is finishing.
                show(n + ". " + screen.getSimpleName() + (activity.isFinishing() ? " (closes itself)" : ""), activity);
                if (activity instanceof LoginActivity) {
                    ((EditText) activity.findViewById(R.id.login_server)).setText(xtream.baseUrl);
                    ((EditText) activity.findViewById(R.id.login_user)).setText(xtream.user);
                    ((EditText) activity.findViewById(R.id.login_password)).setText(xtream.password);
                    System.out.println("   typed server " + xtream.baseUrl + ", user " + xtream.user + ", password; pressed Entrar");
                    activity.findViewById(R.id.login_submit).performClick();
                }
                // Null ends the loop.
                intent = next(activity);
                previous = controller;
            }
            System.out.println("no further screen was started");
        }
    }

    /** The next screen the app starts, waiting up to 15 s for work on other threads; null when none. */
    private static Intent next(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no component targets no class of the app, so it is logged and
            // skipped, and the loop keeps looking for a screen it can open.
            if (intent != null && intent.getComponent() == null) {
                // A system screen (the permission request): Android would show it over this one.
                System.out.println("   asks the system: " + intent.getAction());
                continue;
            }
            if (intent != null) return intent;
            // A screen that finished without starting another ends the walk.
            if (activity.isFinishing()) return null;
            Thread.sleep(50);
        }
        return null;
    }

    /** Lets the screen's loads finish: until its texts stay the same for a second (at most 10 s). */
    private static void settle(Activity activity) throws InterruptedException {
        // The loop stops once the texts have stayed the same for 1 s, or after 10 s in all.
        long deadline = System.currentTimeMillis() + 10000;
        // Starting from null, the first read always counts as a change and starts the 1 s window.
        List<String> seen = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - stableSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = texts(activity.getWindow().getDecorView(), new ArrayList<>());
            if (!now.equals(seen)) {
                seen = now;
                stableSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private static void show(String title, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(root, new ArrayList<>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing is part of what the user sees, so its texts are added after the
        // screen's.
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts);
        System.out.println("== " + title);
        System.out.println(texts.isEmpty() ? "   (no text)" : "   " + String.join("\n   ", texts));
        // The file is named after the step number and class; for example "3. MainActivity" becomes
        // target/screens/3.MainActivity.png.
        File png = new File("target/screens/" + title.split(" ")[0] + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // A root that was never laid out has width 0; it is measured and laid out to the display
        // size, which for w400dp-h700dp at xhdpi's 2× density is 800 × 1400 px.
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics size = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, size.widthPixels, size.heightPixels);
        }
        // NATIVE graphics mode makes this draw real pixels; PNG is lossless, so the quality value
        // of 100 does not change the file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    /** The visible texts as shown: fields as their text (or hint in brackets), buttons in [ ]. */
    private static List<String> texts(View view, List<String> out) {
        // Hidden or gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // The transformation method gives the text as drawn; a password field, for example,
            // prints masked rather than as typed.
            CharSequence shown = t.getTransformationMethod() != null ? t.getTransformationMethod().getTransformation(t.getText(), t) : t.getText();
            // An empty field prints its hint in brackets; other empty text views are left out,
            // while buttons are always listed.
            if (view instanceof EditText) out.add("field: " + (shown.length() == 0 ? "(" + t.getHint() + ")" : shown));
            else if (view instanceof Button) out.add("[" + shown + "]");
            else if (shown.length() > 0) out.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            // The recursion goes depth first in child order, so the texts come out in layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
