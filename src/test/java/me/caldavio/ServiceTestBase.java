/*
 * Sets up each test against one StubServer that is started on a free port the first time and kept
 * for the whole run. Before each test, setUpService points the library at it through the
 * caldavio.url property. It also replaces the ourInstance field of five classes with new
 * instances, so in-memory state is lost while preferences and files stay. Tests call it again
 * mid-test to act as a process restart. After each test the current thread socket is closed. The
 * helpers open the chat, wait on the main looper, read the chat's views and post operator answers
 * to the stub.
 */
package me.caldavio;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.caldavio.model.AvatarManager;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.stub.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the stub service, started once on a free port, with the library's
 * singletons made anew as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Static so one server outlives every test instance and class; port 0 lets the system pick a
     * free port.
     */
    protected static StubServer stub;
    protected static String stubUrl;
    protected Application app;

    @Before
    public void setUpService() throws Exception {
        // Only the first call starts the server; later calls, also those made inside a test, reuse
        // it.
        if (stub == null) {
            stub = new StubServer(0, "stubs/partners.json");
            stubUrl = "http://127.0.0.1:" + stub.getListeningPort() + "/";
        }
        // Set on every call, because a test may point the library elsewhere, as RateTest does.
        System.setProperty("caldavio.url", stubUrl);
        // Each class must have a private no-argument constructor and a static ourInstance field; a
        // missing one fails the set-up through reflection.
        for (Class<?> c : new Class<?>[]{Caldavio.class, User.class, Partner.class, Thread.class, AvatarManager.class}) {
            Field f = c.getDeclaredField("ourInstance");
            f.setAccessible(true);
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            f.set(null, k.newInstance());
        }
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeSocket() {
        // Flags the close as commanded before the socket is closed; this acts on whatever Thread
        // instance is current after mid-test resets.
        Thread.getInstance().setSocketClosingByCommand(true);
        Thread.getInstance().getmWebSocketClient().close();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep give about ten seconds, plus the time spent idling the
        // looper.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks posted to the main thread first, so UI updates from network threads
            // are in place before the check.
            shadowOf(getMainLooper()).idle();
            if (condition.call())
                return;
            java.lang.Thread.sleep(20);
        }
        // One last check after the time is up turns a timeout into an assertion failure with this
        // message.
        assertTrue("condition not reached", condition.call());
    }

    /** The partner app's set-up, as the example does it. */
    protected void setUpPartner(String key) {
        Caldavio.getInstance().setContext(app);
        Caldavio.getInstance().setApikey(key);
    }

    /** Builds the chat screen that showChat started. */
    protected ActivityController<CaldavioActivity> startedChat() {
        // Consumes the next started activity intent; if showChat started none, the call below
        // throws on null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(CaldavioActivity.class.getName()));
        return Robolectric.buildActivity(CaldavioActivity.class, intent).setup();
    }

    /** Opens the chat and waits for the green bar. */
    protected CaldavioActivity openChat() throws Exception {
        Caldavio.getInstance().showChat();
        final CaldavioActivity activity = startedChat().get();
        // 0xFF00FF00 is opaque green in ARGB.
        await(() -> statusColor(activity) == 0xFF00FF00);
        return activity;
    }

    protected static TextView status(CaldavioActivity a) {
        return a.findViewById(R.id.caldavio_status);
    }

    protected static int statusColor(CaldavioActivity a) {
        // Expects the status background to be a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) status(a).getBackground()).getColor();
    }

    protected static ListView rows(CaldavioActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /** The operator answers in the thread through the stub's operator call. */
    protected static void operatorAnswers(int threadId, String text) throws IOException {
        // The stub marks the thread's earlier messages from other senders with status 2, resends
        // them on the thread's sockets and then stores and sends this answer.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                stubUrl + "caldavio-server/operator/threads/" + threadId + "/messages/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("text=" + java.net.URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
        // getResponseCode sends the request and waits; any answer other than 200 fails the test.
        assertTrue(c.getResponseCode() == 200);
    }
}
