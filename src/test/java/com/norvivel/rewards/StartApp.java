/*
 * Runs the app instead of checking it. It starts the stub server on a free port and points
 * MainActivity.base_url at it. It grants INTERNET and sets an ANDROID_ID, launches whatever
 * activity the manifest marks as launcher, and draws that activity's window into target/start.png.
 */
package com.norvivel.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app: the manifest's launcher activity under Robolectric, against the stub server,
 * and renders its screen to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0);
        // base_url is static, so every request the app makes goes to this server.
        MainActivity.base_url = server.url();
        // The host's part: a device with an id, and the app's INTERNET permission granted.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        // The launcher is taken from the package manager, so this follows whatever the manifest
        // declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // The decor view must be measured at exactly 720x1280 and laid out before drawing;
        // otherwise it has no size and draws nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Writes the PNG at full quality into target; the folder must already exist or the stream
        // fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + " against " + server.url() + "; screen in target/start.png");
        server.stop();
    }
}
