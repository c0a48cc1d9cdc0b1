package me.caldavio;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5 to 10: the chat screen against the stub service. */
public class ChatTest extends ServiceTestBase {

    @Test
    public void openChatRegistersVerifiesAndConnectsWithTechInfo() throws Exception {
        setUpPartner("demo-key");
        Caldavio.getInstance().showChat("account 42");
        final CaldavioActivity activity = startedChat().get();
        assertEquals(0xFFFF8800, statusColor(activity));
        await(() -> statusColor(activity) == 0xFF00FF00);
        assertEquals(activity.getString(R.string.CaldavioTopLabelConnected), status(activity).getText().toString());

        String uid = User.getInstance().getId();
        assertTrue(stub.users.containsKey(uid));
        StubServer.ThreadRecord thread = stub.threads.get(Thread.getInstance().getId());
        assertEquals(uid, thread.userId);
        assertEquals(1, thread.partnerId);

        send(activity, "Hello");
        await(() -> thread.techInfo.contains("account 42"));
    }

    private static void send(CaldavioActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.send).performClick();
    }
}
