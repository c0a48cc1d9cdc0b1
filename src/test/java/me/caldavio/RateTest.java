/*
 * Tests the launch counter and the rate prompt that CaldavioOverlay shows: overlay 0 is the rate
 * prompt with a store button, and overlay 1 is the star rating. dueLaunch drives the library
 * through launches in fresh singletons until the prompt service is started. overlay builds that
 * service from the returned intent, and rate and touch act on its views. The tests then read the
 * store or chat activity started and the reports the stub keeps in rateUsages, using lastUsage.
 * The last test checks that only stopping every activity counts as going to the background, which
 * stops the overlay and saves the partner key.
 */
package me.caldavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;

import me.caldavio.model.Thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 13 to 16: set-up, the rate prompt and the app going to the background. */
public class RateTest extends ServiceTestBase {

    @Test
    public void setContextCountsLaunchAndRegistersLifecycleListener() {
        // Each setContext call counts one launch, so these two calls give 2.
        Caldavio.getInstance().setContext(app);
        Caldavio.getInstance().setContext(app);
        assertEquals(2, app.getSharedPreferences("com.caldavio.caldavioLib", 0).getInt("RateLaunches", 0));

        // Starting and stopping the only activity is enough for the listener that setContext
        // registered to stop the overlay service.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(CaldavioOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void overlaysShowTheSetColoursAndTexts() throws Exception {
        // The rate-key partner reaches its prompt on launch 2, and the intent asks for the rate
        // overlay, index 0.
        Intent prompt = dueLaunch("rate-key", 2);
        assertTrue(prompt.hasExtra("caldavio.send_rate"));
        // The colours and texts are set after the prompt intent exists but before the service is
        // created below, so its views are built with them.
        Caldavio c = Caldavio.getInstance();
        c.setRateTextColor(0xFF112233);
        c.setRateBackgroundColor(0xFFDDEEFF);
        c.setRateHeaderText("Нравится?");
        c.setRateBodyText("Оцените нас");
        c.setStarsHeaderText("Звёзды");
        c.setStarsBodyText("Сколько звёзд?");
        CaldavioOverlay service = overlay(prompt);

        View rate = service.overlays[0].getView();
        assertTrue(service.overlays[0].isShown());
        assertEquals(0xFFDDEEFF, ((ColorDrawable) rate.getBackground()).getColor());
        TextView header = rate.findViewById(R.id.caldavio_rate_header);
        assertEquals("Нравится?", header.getText().toString());
        assertEquals(0xFF112233, header.getCurrentTextColor());
        assertEquals("Оцените нас", ((TextView) rate.findViewById(R.id.caldavio_rate_body)).getText().toString());
        // The stars overlay gets its texts too, even though this intent asked for the rate
        // overlay.
        View stars = service.overlays[1].getView();
        assertEquals("Звёзды", ((TextView) stars.findViewById(R.id.caldavio_stars_header)).getText().toString());
        assertEquals("Сколько звёзд?", ((TextView) stars.findViewById(R.id.caldavio_stars_body)).getText().toString());
    }

    @Test
    public void storeButtonWithoutLinkOpensAppsStorePage() throws Exception {
        CaldavioOverlay service = overlay(dueLaunch("rate-key", 2));
        service.overlays[0].getView().findViewById(R.id.caldavio_goto_store).performClick();
        // The store activity gets a market URI built from the app's package, and the rate overlay
        // hides after the click.
        assertEquals("market://details?id=me.caldavio", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(service.overlays[0].isShown());
    }

    @Test
    public void promptStartsOnTheLaunchThatReachesTheSetting() throws Exception {
        // demo-key's settings hold rate_after_launch 3 (UserPartnerTest checks this), so launch 3
        // is the first to start the prompt, and it asks for the stars overlay.
        Intent prompt = dueLaunch("demo-key", 3);
        assertTrue(prompt.hasExtra("caldavio.send_stars"));
        CaldavioOverlay service = overlay(prompt);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Checks that the stars view was really added to the WindowManager, not only built.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(service.overlays[1].getView()));
    }

    @Test
    public void highStarsOpenStoreAndEndPrompts() throws Exception {
        CaldavioOverlay service = overlay(dueLaunch("demo-key", 3));
        // Set while the overlay is already up, and the report below must carry it, so the text is
        // read at rating time; the & and + also show that it survives the form encoding the stub
        // decodes.
        Caldavio.getInstance().setStarsHeaderText("Звёзды & отзывы = 5+");
        rate(service, 5);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/apps/demo", store.getDataString());
        assertFalse(service.overlays[1].isShown());
        // The report reaches the stub from another thread, hence the await; lastUsage takes the
        // latest store entry of type stars.
        await(() -> lastUsage("store", "stars") != null);
        assertEquals("5", lastUsage("store", "stars").get("rate_count"));
        assertEquals("Звёзды & отзывы = 5+", lastUsage("store", "stars").get("header_text"));

        // A fresh process and one more launch start no prompt service, so the finished prompt is
        // remembered in what survives the reset.
        setUpService();
        Caldavio.getInstance().setContext(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lowStarsOpenChatWithComplaint() throws Exception {
        CaldavioOverlay service = overlay(dueLaunch("demo-key", 3));
        rate(service, 2);
        // Two stars starts the chat screen, not the store; startedChat fails if another activity
        // was started.
        CaldavioActivity chat = startedChat().get();
        await(() -> lastUsage("support", "stars") != null);
        assertEquals("2", lastUsage("support", "stars").get("rate_count"));

        // Waits for the green status so that the complaint goes out over the open socket.
        await(() -> statusColor(chat) == 0xFF00FF00);
        ((TextView) chat.findViewById(R.id.editText)).setText("Плохо работает");
        chat.findViewById(R.id.send).performClick();
        // The stub records the tech_info field of socket messages, so this shows the low rating
        // was attached to the user's next message.
        await(() -> stub.threads.get(Thread.getInstance().getId()).techInfo.contains("User is not satisfied"));
    }

    @Test
    public void starsLaterPostponesByBackAreaAndButton() throws Exception {
        CaldavioOverlay service = overlay(dueLaunch("demo-key", 3));
        View stars = service.overlays[1].getView();
        // A down touch at x = 5 on the back area closes the stars overlay as "later".
        touch(stars.findViewById(R.id.back), MotionEvent.ACTION_DOWN, 5);
        assertFalse(service.overlays[1].isShown());
        // Shows the stars overlay again with a second command (start id 2), so the later button
        // can be tried on the same view.
        service.onStartCommand(new Intent().putExtra("caldavio.send_stars", true), 0, 2);
        touch(stars.findViewById(R.id.caldavio_stars_later), MotionEvent.ACTION_DOWN, 5);
        assertFalse(service.overlays[1].isShown());
        // Both ways report a later usage, so at least two such entries are expected.
        await(() -> stub.rateUsages.stream().filter(u -> "later".equals(u.get("action"))).count() >= 2);

        // Postponing also keeps the next launch in a fresh process from starting the prompt.
        setUpService();
        Caldavio.getInstance().setContext(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rateSwipeLaterUnsentIsSentOnNextStart() throws Exception {
        CaldavioOverlay service = overlay(dueLaunch("rate-key", 2));
        // The URL is moved away from the stub only after the overlay is up, so the later report
        // from the swipe below does not reach the stub.
        System.setProperty("caldavio.url", "http://127.0.0.1:9/");
        View rate = service.overlays[0].getView();
        // A down at x = 10 and a move to x = 90 make a horizontal swipe of 80 px, which dismisses
        // the rate overlay.
        touch(rate, MotionEvent.ACTION_DOWN, 10);
        touch(rate, MotionEvent.ACTION_MOVE, 90);
        assertFalse(service.overlays[0].isShown());
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        // setUpService sets the stub URL again, and the next setContext must send the report left
        // over from the swipe.
        setUpService();
        Caldavio.getInstance().setContext(app);
        await(() -> lastUsage("later", "rate") != null);
    }

    @Test
    public void backgroundOnlyWhenAllActivitiesStopped() {
        setUpPartner("demo-key");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<CaldavioActivity> second = Robolectric.buildActivity(CaldavioActivity.class).setup();
        first.pause().stop();
        // One activity is still started, so nothing is stopped yet and the partner key is not yet
        // saved.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(app.getSharedPreferences("com.caldavio.caldavioLib", 0).getString("PartnerApiKey", null));

        // Stopping the last started activity is what stops the overlay and writes PartnerApiKey.
        second.pause().stop();
        assertEquals(CaldavioOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("demo-key", app.getSharedPreferences("com.caldavio.caldavioLib", 0).getString("PartnerApiKey", null));
    }

    /**
     * Opens the chat on the first launch, so that the validated partner is saved when the app goes
     * to the background, then launches anew until the given launch; only that one starts the prompt.
     */
    private Intent dueLaunch(String key, int launch) throws Exception {
        // The stub is shared by every test, so earlier reports are cleared for lastUsage to see
        // only this test's.
        stub.rateUsages.clear();
        setUpPartner(key);
        Caldavio.getInstance().showChat();
        ActivityController<CaldavioActivity> chat = startedChat();
        // Green status means the key was validated and the socket opened, so there is a partner to
        // save.
        await(() -> statusColor(chat.get()) == 0xFF00FF00);
        // The chat is the only activity, so stopping it sends the app to the background.
        chat.pause().stop();
        // Launch 1 was setUpPartner's setContext; each pass is one more launch in a fresh process,
        // so for launch 3 the passes run for 2 and 3.
        for (int i = 2; i <= launch; i++) {
            // getNextStartedService consumes the intent, so each pass checks that the launch
            // before it started no prompt.
            assertNull(shadowOf(app).getNextStartedService());
            setUpService();
            Caldavio.getInstance().setContext(app);
        }
        // The prompt intent of the last launch, or null if that launch started none.
        return shadowOf(app).getNextStartedService();
    }

    private static CaldavioOverlay overlay(Intent prompt) {
        // onStartCommand receives the prompt intent, whose extras choose which overlay is shown.
        return Robolectric.buildService(CaldavioOverlay.class, prompt).create().startCommand(0, 1).get();
    }

    private static void rate(CaldavioOverlay service, int stars) {
        RatingBar bar = service.overlays[1].getView().findViewById(R.id.ratingBar);
        // Calls the listener directly with fromUser true, as if the user had set the stars, since
        // the test does not drag the bar.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    private static void touch(View v, int action, float x) {
        // One event at (x, 10) with down time and event time 0 and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    private static Map<String, String> lastUsage(String action, String type) {
        // The loop keeps scanning so that the last matching report wins; it returns null when none
        // matches.
        Map<String, String> found = null;
        for (Map<String, String> u : stub.rateUsages)
            if (action.equals(u.get("action")) && type.equals(u.get("star_type")))
                found = u;
        return found;
    }
}
