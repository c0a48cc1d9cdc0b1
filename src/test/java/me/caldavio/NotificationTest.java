/*
 * Checks that a push handed to ExamplePushService becomes a status-bar notification only while no
 * chat socket is open. The first test opens the chat and has the operator answer, so that
 * AvatarManager fetches and keeps the avatar for sender "operator". It then stops the chat and
 * remakes the library's singletons with setUpService, as in a new process. Two pushes follow, and
 * the test checks the title, the text and the large icon, and that the second push replaces the
 * first notification's text. The second test keeps the chat open and expects no notification.
 */
package me.caldavio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import me.caldavio.example.ExamplePushService;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 11: a push becomes a notification with the sender's kept avatar, none while chatting. */
public class NotificationTest extends ServiceTestBase {

    @Test
    public void pushShowsNotificationWithKeptAvatar() throws Exception {
        // The stub answers GET on the avatar call for user "operator" with these bytes, so the
        // avatar the library fetches for that sender is a real PNG.
        stub.avatars.put("operator", Files.readAllBytes(Paths.get("src/main/res/drawable/caldavio_send.png")));
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat();
        ActivityController<CaldavioActivity> chat = startedChat();
        await(() -> Thread.getInstance().isSocketOpen());
        operatorAnswers(Thread.getInstance().getId(), "Ответ");
        await(() -> AvatarManager.getInstance().getNotificationAvatarForSender("operator") != null);
        chat.pause().stop();

        // Drops every in-memory singleton while SharedPreferences stay, so the large-icon check
        // below needs the avatar to outlive this reset.
        setUpService();
        push("Новое сообщение");
        // Awaited rather than asserted, because the service may post the notification after
        // startCommand returns.
        await(() -> notifications().length == 1);
        Notification n = notifications()[0].getNotification();
        assertEquals("Caldavio", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новое сообщение", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());

        push("Ещё сообщение");
        // Waits until the first active notification carries the second text, that is, until the
        // earlier one has been updated.
        await(() -> "Ещё сообщение".equals(notifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // RateLaunches is kept in SharedPreferences, so it adds up across the reset above;
        // everything in this test together must count exactly two launches.
        assertEquals(2, app.getSharedPreferences("com.caldavio.caldavioLib", 0).getInt("RateLaunches", 0));
    }

    @Test
    public void noNotificationWhileSocketOpen() throws Exception {
        setUpPartner("demo-key");
        openChat();
        Bundle push = new Bundle();
        push.putString("sender_id", "operator");
        push.putString("text", "Новое сообщение");
        // Calls recievedNotification directly, with a created push service as the context and a
        // system icon, so the check below can run at once.
        Caldavio.getInstance().recievedNotification(push,
                Robolectric.buildService(ExamplePushService.class).create().get(), android.R.drawable.stat_notify_chat);
        assertEquals(0, notifications().length);
    }

    private void push(String text) {
        Intent push = new Intent(app, ExamplePushService.class);
        push.putExtra("sender_id", "operator");
        push.putExtra("text", text);
        // startCommand(0, 1) delivers the intent through onStartCommand with flags 0 and start id
        // 1, the way the system hands a push to the service.
        Robolectric.buildService(ExamplePushService.class, push).create().startCommand(0, 1);
    }

    private android.service.notification.StatusBarNotification[] notifications() {
        // Returns the notifications that Robolectric's NotificationManager currently shows;
        // cancelled or replaced ones are gone.
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }
}
