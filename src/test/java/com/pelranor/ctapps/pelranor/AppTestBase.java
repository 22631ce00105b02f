package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import apistub.ApiServer;

import com.android.volley.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against a fresh API stand-in, started in-process on the port apiUrl names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // each test's stand-in is new: no connection may be kept from the one before
        System.setProperty("http.keepAlive", "false");
    }

    protected ApiServer api;
    private final AtomicInteger pendingRequests = new AtomicInteger();

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start();
        PelranorApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pendingRequests.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pendingRequests.decrementAndGet();
            }
        });
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every request the app sent has been answered and its reply handled. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> pendingRequests.get() == 0);
    }

    /** Calls the stand-in directly, as another user of the backend would, and returns its reply. */
    protected static String call(String method, String path, String body) throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.apiUrl) + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Dan (driver 3) takes attendance on a bus with Tom (student 1) on board or not; returns the new track's id. */
    protected static int openTrack(int busId, boolean tomBoarded) throws IOException {
        String reply = call("POST", "driver/students/attendance", "{\"bus_id\":" + busId
                + ",\"driver_id\":3,\"students\":[{\"student_id\":1,\"has_boarded\":" + tomBoarded + "}]}");
        return Integer.parseInt(reply.replaceAll(".*\"id\":(\\d+).*", "$1"));
    }

    /** Stores a session as a login does. */
    protected static void signIn(int userId, String email, int role) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("userId", userId).putString("email", email).putInt("role", role).commit();
    }

    /** The next activity the app started, once it has started one. */
    protected static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity that an intent names, as the system would. */
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        assertNotNull(intent.getComponent());
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a screen shows, in order. */
    protected static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
