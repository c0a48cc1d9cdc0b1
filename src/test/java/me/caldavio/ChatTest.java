/*
 * Tests the chat screen against the stub service, each test setting a partner key and driving
 * CaldavioActivity through the base class helpers. Status colors are checked as ARGB values:
 * 0xFFFF8800 right after start, 0xFF00FF00 with the connected label and 0xFFFF0000 with the
 * disconnected label. Failures are provoked by pointing the "caldavio.url" property at port 9,
 * where no server is expected, or at a socket that accepts but never answers. The retry dialog is
 * found by tag inside the chat fragment, and row helpers render adapter views directly.
 */
package me.caldavio;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import me.caldavio.fragments.CaldavioPres;
import me.caldavio.fragments.RetryConnectionSuggestion;

import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.stub.StubServer;

import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 10: the chat screen against the stub service. */
public class ChatTest extends ServiceTestBase {

    @Test
    public void openChatRegistersVerifiesAndConnectsWithTechInfo() throws Exception {
        // The string given to showChat is later found in the stub's techInfo, so it travels as
        // tech info with the first message.
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat("account 42");
        final CaldavioActivity activity = startedChat().get();
        // Checked before any network result arrives, so the status is still orange.
        assertEquals(0xFFFF8800, statusColor(activity));
        await(() -> statusColor(activity) == 0xFF00FF00);
        assertEquals(activity.getString(R.string.CaldavioTopLabelConnected), status(activity).getText().toString());

        // The stub must hold a user under the id the client received, and a thread linking that
        // user to partner 1.
        String uid = User.getInstance().getId();
        assertTrue(stub.users.containsKey(uid));
        StubServer.ThreadRecord thread = stub.threads.get(Thread.getInstance().getId());
        assertEquals(uid, thread.userId);
        assertEquals(1, thread.partnerId);

        send(activity, "Hello");
        // Tech info goes only with the first message after it was set, so it is checked after the
        // first send.
        await(() -> thread.techInfo.contains("account 42"));
    }

    @Test
    public void sentMessageShowsAtOnceThenDelivered() throws Exception {
        setUpPartner("demo-key");
        CaldavioActivity activity = openChat();
        send(activity, "Привет");
        // Both checks pass before any server reply, because sendMessage adds the row and refreshes
        // before sending.
        assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals(1, rows(activity).getAdapter().getCount());
        assertEquals("Привет", rowText(activity, 0, R.id.msg));

        // The status text changes once the server's echo replaces the local message by tmpid.
        await(() -> "Доставлено".equals(rowText(activity, 0, R.id.status)));
        assertEquals("Привет", stub.threads.get(Thread.getInstance().getId()).messages.get(0).get("text").getAsString());
    }

    @Test
    public void operatorAnswersShowWithAvatarAndMarkOwnMessageRead() throws Exception {
        // Seeds the stub with a real PNG so the download decodes; the icon is awaited because
        // AvatarManager first returns null and reports the bitmap later.
        stub.avatars.put("operator", Files.readAllBytes(Paths.get("src/main/res/drawable/caldavio_send.png")));
        setUpPartner("demo-key");
        CaldavioActivity activity = openChat();
        send(activity, "Вопрос");
        await(() -> "Доставлено".equals(rowText(activity, 0, R.id.status)));

        operatorAnswers(Thread.getInstance().getId(), "Ответ");
        await(() -> rows(activity).getAdapter().getCount() == 2);
        // The operator's answer raises the user's own message in row 0 to the read state.
        assertEquals("Прочитано", rowText(activity, 0, R.id.status));
        assertEquals("Ответ", rowText(activity, 1, R.id.msg));
        await(() -> ((BitmapDrawable) ((ImageView) row(activity, 1).findViewById(R.id.icon)).getDrawable()).getBitmap() != null);

        operatorAnswers(Thread.getInstance().getId(), "Ещё ответ");
        await(() -> rows(activity).getAdapter().getCount() == 3);
        // A second answer is appended rather than replacing row 1, since receive replaces only the
        // user's own messages.
        assertEquals("Ответ", rowText(activity, 1, R.id.msg));
        assertEquals("Ещё ответ", rowText(activity, 2, R.id.msg));
    }

    @Test
    public void pauseClosesSocketAndResumeReloadsSameThread() throws Exception {
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat();
        ActivityController<CaldavioActivity> controller = startedChat();
        CaldavioActivity activity = controller.get();
        await(() -> statusColor(activity) == 0xFF00FF00);
        int threadId = Thread.getInstance().getId();

        // Pausing must close the socket and store the thread id under "ThreadId" in the library's
        // preferences.
        controller.pause();
        await(() -> !Thread.getInstance().isSocketOpen());
        assertEquals(threadId, app.getSharedPreferences("com.caldavio.caldavioLib", 0).getInt("ThreadId", 0));
        // Waits until the stub holds no socket, so the answer below cannot arrive live and the
        // list stays empty.
        await(() -> stub.threads.get(threadId).sockets.isEmpty());
        operatorAnswers(threadId, "Пока вас не было");
        assertEquals(0, rows(activity).getAdapter().getCount());

        // Resuming must reconnect to the same thread and reload the history, which brings the
        // missed answer.
        controller.resume();
        await(() -> statusColor(activity) == 0xFF00FF00);
        assertEquals(threadId, Thread.getInstance().getId());
        await(() -> rows(activity).getAdapter().getCount() == 1);
        assertEquals("Пока вас не было", rowText(activity, 0, R.id.msg));

        // recreate mimics a rotation; the messages container must still hold exactly one child.
        CaldavioActivity rotated = controller.recreate().get();
        await(() -> statusColor(rotated) == 0xFF00FF00);
        assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.messages_frg)).getChildCount());
    }

    @Test
    public void savedUserWithVerifiedPartnerOpensThread() throws Exception {
        setUpPartner("demo-key");
        openChat();
        // Second pass with a fresh service, where the partner is verified before the chat opens,
        // unlike the first pass.
        closeSocket();
        setUpService();
        setUpPartner("demo-key");
        Partner.getInstance().validateApiKey(new CallbackCaldavio() {
            @Override
            public void run() {
            }
        });
        await(() -> Partner.getInstance().isVerified());
        openChat();
    }

    @Test
    public void typingWhileSocketConnectsKeepsThatConnect() throws Exception {
        setUpPartner("demo-key");
        CaldavioActivity activity = openChat();
        // ServerSocket(0) binds a free port that accepts connections but never answers the
        // handshake, so a socket to it stays connecting.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("caldavio.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            StubServer.ThreadRecord thread = stub.threads.get(Thread.getInstance().getId());
            await(() -> !thread.sockets.isEmpty());
            // Closing from the stub side is a close the client did not order, so socketOpen drops
            // and listeners hear it.
            thread.sockets.get(0).close(CloseCode.NormalClosure, "", false);
            await(() -> !Thread.getInstance().isSocketOpen());
            EditText text = activity.findViewById(R.id.editText);
            // Typing while the socket is down starts a connect; the second keystroke must keep the
            // client that is still connecting.
            text.setText("a");
            WebSocketClient connecting = Thread.getInstance().getmWebSocketClient();
            text.setText("ab");
            assertSame(connecting, Thread.getInstance().getmWebSocketClient());
        }
    }

    @Test
    public void unreachableServerOffersRetryAndYesReconnects() throws Exception {
        System.setProperty("caldavio.url", "http://127.0.0.1:9/");
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat();
        CaldavioActivity activity = startedChat().get();
        // Both the red status and the retry dialog must appear before the test goes on.
        await(() -> statusColor(activity) == 0xFFFF0000 && retry(activity) != null);
        assertEquals(activity.getString(R.string.CaldavioTopLabelDisconnected), status(activity).getText().toString());

        // The stub URL is restored before Yes, so the reconnect reaches the stub.
        System.setProperty("caldavio.url", stubUrl);
        RetryConnectionSuggestion dialog = retry(activity);
        dialog.getDialog().findViewById(R.id.retry_yes).performClick();
        await(() -> statusColor(activity) == 0xFF00FF00);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void retryDialogRestoredAfterRestartClosesAndChatReconnects() throws Exception {
        System.setProperty("caldavio.url", "http://127.0.0.1:9/");
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat();
        ActivityController<CaldavioActivity> chat = startedChat();
        await(() -> retry(chat.get()) != null && retry(chat.get()).getDialog() != null);
        Bundle saved = new Bundle();
        // State is saved while the dialog is showing; the restored activity must not bring it
        // back.
        chat.saveInstanceState(saved);

        System.setProperty("caldavio.url", stubUrl);
        CaldavioActivity restored = Robolectric.buildActivity(CaldavioActivity.class).setup(saved).get();
        // Running pending main-looper work lets the fragment restore finish before the dialog is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertNull(retry(restored));
        await(() -> statusColor(restored) == 0xFF00FF00);
    }

    @Test
    public void refusedKeyLeavesPartnerUnverifiedAndNoClosesRetry() throws Exception {
        // The stub does not know this key, so validation fails: the partner stays unverified with
        // id 0 and the retry dialog appears.
        setUpPartner("unknown-key");
        Caldavio.getInstance().showChat();
        CaldavioActivity activity = startedChat().get();
        await(() -> retry(activity) != null && retry(activity).getDialog() != null);
        assertEquals(0xFFFF0000, statusColor(activity));
        assertFalse(Partner.getInstance().isVerified());
        assertEquals(0, Partner.getInstance().getId());

        RetryConnectionSuggestion dialog = retry(activity);
        // No only dismisses the dialog; the status stays red.
        dialog.getDialog().findViewById(R.id.retry_no).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertEquals(0xFFFF0000, statusColor(activity));
    }

    @Test
    public void infoMenuItemShowsPresentationAndOkClosesIt() throws Exception {
        setUpPartner("demo-key");
        CaldavioActivity activity = openChat();
        assertNotNull(activity.getActionBar());
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called by hand on a RoboMenu to check the item exists;
        // clickMenuItem then dispatches the selection.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.caldavio_action_info));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.caldavio_action_info));
        shadowOf(getMainLooper()).idle();
        // The presentation dialog carries tag "caldavio_presentation" in the activity's manager,
        // the same tag the retry dialog uses in the chat fragment's child manager.
        CaldavioPres pres = (CaldavioPres) activity.getSupportFragmentManager().findFragmentByTag("caldavio_presentation");
        TextView text = pres.getDialog().findViewById(R.id.presentation_text);
        assertEquals(activity.getString(R.string.caldavio_presentation), text.getText().toString());

        pres.getDialog().findViewById(R.id.presentation_ok_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(pres.isAdded());
    }

    private static RetryConnectionSuggestion retry(CaldavioActivity activity) {
        return (RetryConnectionSuggestion) activity.getSupportFragmentManager().findFragmentById(R.id.caldavio_chat)
                .getChildFragmentManager().findFragmentByTag("caldavio_presentation");
    }

    private static View row(CaldavioActivity activity, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so no stale view is
        // reused.
        return rows(activity).getAdapter().getView(position, null, rows(activity));
    }

    private static String rowText(CaldavioActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void send(CaldavioActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        // performClick runs the send button's listener synchronously on the test thread.
        activity.findViewById(R.id.send).performClick();
    }
}
