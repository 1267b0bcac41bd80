/*
 * Works as a launcher run through JUnit. It finds the activity the manifest marks as the launcher
 * instead of naming one, then show prints every visible non-empty text on the screen and draws the
 * whole window into a PNG. NATIVE graphics mode is needed so the drawing produces real pixels. The
 * class does not extend AppTestCase, so it starts BackendServer itself and calls AppTestCase's
 * static helpers for the optional sign-up path.
 */
package com.peldaren.drink29;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.LoginSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stub.backend.BackendServer;

/**
 * The app's start: `mvn -q test -Dtest=StartApp` starts the backend stand-in and the launcher
 * activity named in the manifest, prints the texts on its screen and writes target/start-screen.png.
 * With -Dsignup=EMAIL a new user signs up there as a person would and lands on the dashboard,
 * which is shown the same way (target/dashboard.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Nothing else starts the server here. It loads its seed data only if none is loaded yet.
        BackendServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, finds the launcher
        // activity. If the manifest declares none, info is null and the run fails on the next
        // line.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // setClassName gives the intent an explicit component, so the activity receives the same
        // intent a launcher would send.
        launcher.setClassName(context, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        show(activity, "start-screen");

        // Without -Dsignup only the start screen is shown.
        String email = System.getProperty("signup");
        if (email != null) {
            AppTestCase.click(activity, R.id.signup_btn);
            final Activity signUp = AppTestCase.startNext(activity, LoginSignUpActivity.class);
            AppTestCase.type(signUp, R.id.first_name_edittext, "New");
            AppTestCase.type(signUp, R.id.last_name_edittext, "User");
            AppTestCase.type(signUp, R.id.email_edittext, email);
            AppTestCase.type(signUp, R.id.password_edittext, "secret");
            AppTestCase.click(signUp, R.id.signup_login_btn);
            AppTestCase.waitFor("the dashboard", new Callable<Boolean>() {
                public Boolean call() {
                    return signUp.isFinishing();
                }
            });
            final Activity dashboard = AppTestCase.startNext(signUp, DashBoardActivity.class);
            AppTestCase.waitFor("the outlets", new Callable<Boolean>() {
                public Boolean call() {
                    // The wait counts child views rather than adapter items, so rows are actually
                    // laid out before the picture is drawn.
                    return ((ListView) dashboard.findViewById(R.id.company_listview)).getChildCount() > 0;
                }
            });
            show(dashboard, "dashboard");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(screen);
        // The bitmap takes the decor view's size, so the view must already be laid out. A zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and fails if target does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/" + name + ".png");
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the loop never descends into it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
