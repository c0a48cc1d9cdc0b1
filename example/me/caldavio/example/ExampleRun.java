/*
 * Drives the example start screen and push service under Robolectric against the stub service,
 * printing the chat's status bar and rows at each stage. run goes in a fixed order: the example
 * activity configures the library and opens the chat, the status turns green, a typed message is
 * sent and awaited until its status reaches 1, an operator answer adds a second row, then with the
 * chat paused a push goes through ExamplePushService and the first notification's title and text
 * are printed. print renders rows through the adapter, so it shows what the list would draw.
 */
package me.caldavio.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import me.caldavio.CaldavioActivity;
import me.caldavio.R;
import me.caldavio.ServiceTestBase;
import me.caldavio.model.Thread;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example partner app under Robolectric against the stub service and prints what the
 * chat screen shows (README: run the example).
 */
public class ExampleRun extends ServiceTestBase {

    @Test
    public void run() throws Exception {
        // setup runs the example's onCreate, which configures the singleton and calls showChat;
        // startedChat then supplies the chat activity.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        ActivityController<CaldavioActivity> controller = startedChat();
        CaldavioActivity chat = controller.get();
        print(chat);
        // Waits for opaque green (0xFF00FF00), the color the tests pair with the connected label.
        await(() -> statusColor(chat) == 0xFF00FF00);
        print(chat);

        ((EditText) chat.findViewById(R.id.editText)).setText("Здравствуйте! Не приходит письмо.");
        chat.findViewById(R.id.send).performClick();
        print(chat);
        // With an empty history the sent message sits at index 0; status 1 means the server
        // confirmed delivery.
        await(() -> Thread.getInstance().getMessages().get(0).getStatus() == 1);
        operatorAnswers(Thread.getInstance().getId(), "Добрый день! Уже проверяем.");
        await(() -> rows(chat).getAdapter().getCount() == 2);
        print(chat);

        // The chat is paused and stopped first, so the push is handled while the chat screen is
        // not in front.
        controller.pause().stop();
        Intent push = new Intent(chat, ExamplePushService.class);
        push.putExtra("sender_id", "operator");
        push.putExtra("text", "Письмо отправлено повторно.");
        // Creates the service and hands it the push intent; the notification is awaited below
        // rather than read at once.
        Robolectric.buildService(ExamplePushService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void print(CaldavioActivity chat) {
        // %08X prints the ARGB color as eight hex digits, so 0xFF00FF00 prints as #FF00FF00.
        System.out.println("status bar: " + status(chat).getText()
                + String.format(" (#%08X)", statusColor(chat)));
        ListView list = rows(chat);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Rows without a status view are printed as incoming ("<- "), rows with one as the
            // user's own ("-> ").
            TextView state = row.findViewById(R.id.status);
            System.out.println("  " + (state == null ? "<- " : "-> ")
                    + ((TextView) row.findViewById(R.id.msg)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.time)).getText()
                    + (state != null && state.getVisibility() == android.view.View.VISIBLE ? "  " + state.getText() : ""));
        }
    }
}
