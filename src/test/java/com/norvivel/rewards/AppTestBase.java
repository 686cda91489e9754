package com.norvivel.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Starts the stub server for each test and points the app at it, as a host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String DEVICE_ID = "a1b2c3d4e5f60718";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        MainActivity.base_url = server.url();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void stopServer() {
        server.stop();
        ParseTestReset.reset();
    }

    /** Runs the main looper until done holds, as Volley replies arrive from its own threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen as a user would, and returns the screen it opened. */
    protected static Intent logIn(String email, String password) throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        type(signUp, R.id.emailId, email);
        type(signUp, R.id.passWord, password);
        signUp.userLogin(null);
        return shadowOf(signUp).getNextStartedActivity();
    }

    /** Detaches and attaches the shown screen, as a return from the back stack does, and waits for its reload. */
    protected static void rebuildScreen(AppList appList) throws InterruptedException {
        Fragment screen = appList.getSupportFragmentManager().findFragmentById(R.id.screen);
        appList.getSupportFragmentManager().beginTransaction().detach(screen).commit();
        appList.getSupportFragmentManager().executePendingTransactions();
        appList.getSupportFragmentManager().beginTransaction().attach(screen).commit();
        appList.getSupportFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
