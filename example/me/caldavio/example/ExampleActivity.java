package me.caldavio.example;

import android.app.Activity;
import android.os.Bundle;

import me.caldavio.Caldavio;

/**
 * STAND-IN for a partner app (see README): its start screen does the host's part of setting up
 * the library and opens the support chat.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Caldavio caldavio = Caldavio.getInstance();
        caldavio.setContext(this);
        caldavio.setApikey("demo-key");
        caldavio.setUserId("example-user-7");
        caldavio.setUserEmail("user@partner.example");
        caldavio.regDeviceId("example-device-token");
        caldavio.sendUserParams();
        caldavio.showChat("example app, build 1");
    }
}
