/*
 * Checks what the library sends the stub about the partner and the user: the API key validation
 * and rate settings, special params, the device token, avatar upload, and keeping the user and
 * thread across a restart. Each test sets up the partner and opens the chat, which waits for the
 * connected status, and then compares the library's singletons or the stub's users, avatars and
 * threads with what was set.
 */
package me.caldavio;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3, 4 and 12: what the server holds of the partner and the user. */
public class UserPartnerTest extends ServiceTestBase {

    @Test
    public void knownApiKeyGivesPartnerIdAndRateSettings() throws Exception {
        setUpPartner("demo-key");
        // The key is kept before any server call; isVerified is only checked after openChat, once
        // validation has run.
        assertEquals("demo-key", Partner.getInstance().getApikey());
        openChat();
        assertTrue(Partner.getInstance().isVerified());
        assertEquals(1, Partner.getInstance().getId());
        // The rate settings come from the stub's partners file; the check relies on toJSONString
        // putting spaces around the colon.
        assertTrue(Partner.getInstance().getRateData().toJSONString().contains("\"rate_after_launch\" : 3"));
    }

    @Test
    public void userParamsReachServerOnceRegisteredAndVerified() throws Exception {
        setUpPartner("demo-key");
        // The &, = and + in these values show that the params are form-encoded, since the stub
        // decodes the body as a URL-encoded form.
        Caldavio.getInstance().setUserId("ext&7=x");
        Caldavio.getInstance().setUserEmail("a+b@partner.example");
        Caldavio.getInstance().sendUserParams();
        openChat();
        Map<String, String> expected = new HashMap<>();
        expected.put("ext-id", "ext&7=x");
        expected.put("email", "a+b@partner.example");
        // The stub keeps the params per partner id, and demo-key's id is 1.
        await(() -> expected.equals(stub.users.get(User.getInstance().getId()).params.get(1)));
    }

    @Test
    public void deviceTokenSentAtRegistrationThenAtOnce() throws Exception {
        setUpPartner("demo-key");
        // The token is set before any user exists, so it must go out with the registration.
        Caldavio.getInstance().regDeviceId("token-1");
        openChat();
        String uid = User.getInstance().getId();
        // Not awaited, because registration is done before the chat turns green.
        assertEquals("token-1", stub.users.get(uid).deviceToken);

        Caldavio.getInstance().regDeviceId("token-2");
        // The user already exists here, so the new token goes out through the device-token call.
        await(() -> "token-2".equals(stub.users.get(uid).deviceToken));
    }

    @Test
    public void returningUserKeepsIdAndThreadAndSendsNewToken() throws Exception {
        setUpPartner("demo-key");
        openChat();
        String uid = User.getInstance().getId();
        int threadId = Thread.getInstance().getId();
        // Closed now because setUpService replaces the Thread singleton, and the closing after the
        // test would only close the new one.
        closeSocket();

        setUpService();
        setUpPartner("demo-key");
        Caldavio.getInstance().regDeviceId("token-new");
        openChat();
        // Both ids come back from what the library kept, not from a new registration.
        assertEquals(uid, User.getInstance().getId());
        assertEquals(threadId, Thread.getInstance().getId());
        await(() -> "token-new".equals(stub.users.get(uid).deviceToken));
    }

    @Test
    public void avatarUploadedAndResentBySetApikey() throws Exception {
        // Copied into the app's files folder so the library is given a file path to upload.
        File png = new File(app.getFilesDir(), "me.png");
        Files.copy(Paths.get("src/main/res/drawable/caldavio_send.png"), png.toPath());
        setUpPartner("demo-key");
        openChat();
        String uid = User.getInstance().getId();

        Caldavio.getInstance().saveNewAvatar(png.getPath());
        // The stub keeps the file part of the multipart body, so a non-empty array means the image
        // arrived.
        await(() -> stub.avatars.containsKey(uid) && stub.avatars.get(uid).length > 0);

        // Removing the stored copy shows that setApikey uploads the avatar again.
        stub.avatars.remove(uid);
        Caldavio.getInstance().setApikey("demo-key");
        await(() -> stub.avatars.containsKey(uid));
    }
}
