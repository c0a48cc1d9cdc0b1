package me.caldavio.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;

/**
 * Chat screen. It restores Thread and Partner from SharedPreferences, runs the
 * register/verify/connect chain on every resume, and mirrors the socket state in the status bar
 * and the send button.
 */
public class CaldavioFragment extends Fragment implements PropertyChangeListener {


    private RetryConnectionSuggestion retrySuggestion;
    private SharedPreferences sp;
    private TextView status;
    private EditText msgTextBox;
    private Button sentBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_caldavio, container, false);

        // User, Partner and Thread all load and save through this same file.
        sp = getActivity().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);

        // The instance is kept across configuration changes, so fields such as retrySuggestion
        // survive a rotation.
        setRetainInstance(true);

        Thread.getInstance().loadFromPhone(sp);

        Partner partner = Partner.getInstance();
        // Partner is reloaded from the phone only when no API key is held in memory, so a key
        // already in memory wins over the saved one.
        if(partner.getApikey() == null || partner.getApikey().equals(""))
            partner.loadFromPhone(sp);

        // Fragment with scrollview for widget
        CaldavioMessagesFragment messagesFragment = new CaldavioMessagesFragment();

        Thread.getInstance().addPropertyChangeListener(this);

        // Replaces the list restored with a recreated view, so only one shows.
        getChildFragmentManager().beginTransaction().replace(R.id.messages_frg, messagesFragment).commit();

        // Passing fragment through thread for invalidating messages list after downloading history.
        Thread.getInstance().setMessagesFragment(messagesFragment);

        AvatarManager.getInstance().setDelegate(messagesFragment);

        msgTextBox = rootView.findViewById(R.id.editText);

        sentBtn = rootView.findViewById(R.id.send);

        status = rootView.findViewById(R.id.caldavio_status);

        msgTextBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Both branches call setConnected. While the socket is closed and no connect is
                // under way, a keystroke makes setConnected reopen it.
                if (s.length() > 0 && Thread.getInstance().isSocketOpen()) {
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send);
                    setConnected();
                } else {
                    // Переподключение
                    setConnected();
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button starts disabled. Only non-empty text together with an open socket switches it
        // to the enabled image.
        sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);

        sentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click

                if (Thread.getInstance().isSocketOpen() && msgTextBox.getText().toString().length() > 0) {

                    // A fresh random tmpid is made per send, so two identical texts still carry
                    // distinct ids.
                    Message msg = new Message();

                    msg.setText(msgTextBox.getText().toString());
                    msg.setSender("Me");
                    msg.setSender_id(User.getInstance().getId());
                    msg.setTmpid(UUID.randomUUID().toString());

                    Thread.getInstance().sendMessage(msg);

                    // The text is cleared only after sendMessage returns. With a closed socket or
                    // empty text, a tap does nothing and the text stays.
                    msgTextBox.getText().clear();
                }
            }
        });

        return rootView;
    }

    /**
     * Steps: (1) user already in memory: verify the partner; (2) otherwise load the user from the
     * phone and initialise avatars; (3) otherwise register on the server and save. Each step ends
     * in Callback once the user is known, which starts the thread, history and socket.
     */
    private void registerUserAndInitThread() {
        // #1 STEP
        // Creating new user in local phone
        // Saving local user data to class, this data must async saving to
        // phone and to server
        try {
            setConnecting();

            if (User.getInstance().getId() != null
                    && !User.getInstance().getId().equals("")) {

                // Пользователь сохранен - теперь проверяем что он верифируется
                if (!Partner.getInstance().isVerified()) {
                    // Верифицируем
                    Partner.getInstance().validateApiKey(new Callback());
                } else {
                    // The partner is already verified, so Callback runs synchronously with success
                    // forced and no network check.
                    Callback callback = new Callback();

                    callback.setSuccess(true);
                    callback.run();
                }
            } else {
                // #2 STEP
                // Загружаем пользователя с телефона
                User.getInstance().loadFromPhone(sp);

                // Это значит что аватары загружены с телефона и их не нужно
                // загружать второй раз
                if (!AvatarManager.getInstance().isInitialized())
                    AvatarManager.getInstance().init(getActivity());

                if (User.getInstance().getId() != null
                        && !User.getInstance().getId().equals("")) {
                    // Пользователь сохранен - теперь проверяем что он
                    // верифируется
                    if (!Partner.getInstance().isVerified()) {
                        Partner.getInstance().validateApiKey(new Callback());
                    } else {
                        Callback callback = new Callback();

                        callback.setSuccess(true);
                        callback.run();
                    }
                } else {
                    // #3 STEP
                    User.getInstance().registration(new CallbackCaldavio() {

                        @Override
                        public void run() {
                            try {
                                if (getSuccess()) {
                                    // Пользователь зарегистрирован!
                                    // Теперь его нужно сохранить на телефоне и
                                    // проверить что юзер верифируется
                                    User.getInstance().saveToPhone(sp);

                                    // Пользователь сохранен - теперь проверяем
                                    // что он верифируется
                                    if (!Partner.getInstance().isVerified()) {
                                        // Верифицируем
                                        Partner.getInstance().validateApiKey(
                                                new Callback());
                                    } else {
                                        Callback callback = new Callback();

                                        callback.setSuccess(true);
                                        callback.run();
                                    }
                                } else {
                                    setDisconnected();
                                    showRetry();
                                }
                            } catch (Exception e) {
                                setDisconnected();
                                showRetry();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            setDisconnected();
            showRetry();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView adds the listener again for a new view.
        Thread.getInstance().removePropertyChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen repeats the whole chain. The retry
        // dialog closes itself on resume, so it never sits over the new attempt.
        registerUserAndInitThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Everything shares one try, so a failure while saving skips closing the socket and
        // dismissing the dialog. Exceptions are swallowed.
        try {
            Partner.getInstance().saveToPhone(sp);

            Thread.getInstance().saveToPhone(sp);

            // Если это проходит успешно,
            // соединение закрываем, причем "по команде"
            Thread.getInstance().setSocketClosingByCommand(true);

            Thread.getInstance().getmWebSocketClient().close();

            retrySuggestion.dismiss();
        } catch(Exception e) {

        }
    }

    private void showRetry() {
        // A new dialog is created on every failure. Retry reruns the whole chain from step 1.
        this.retrySuggestion = new RetryConnectionSuggestion();

        this.retrySuggestion.setFunc(new CallbackCaldavio() {
            @Override
            public void run() {
                registerUserAndInitThread();
            }
        });

        try {
            // show() commits a transaction and can throw once the state is saved. The exception is
            // ignored and no dialog appears.
            this.retrySuggestion
                    .show(getChildFragmentManager().beginTransaction(),
                            "caldavio_presentation");
        } catch (Exception e) {
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // propertyChange may be called off the main thread, so all view updates are posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (Thread.getInstance().isSocketOpen()) {
                    if (msgTextBox.getText().toString().length() > 0)
                        sentBtn.setBackgroundResource(R.drawable.caldavio_send);
                    else
                        sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    setConnected();
                } else {
                    sentBtn.setBackgroundResource(R.drawable.caldavio_send_disabled);
                    setConnecting();
                }
            }
        });

    }

    private void showStatus() {
        status.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        // Hides the bar after 3.5 s if the socket is still open; ticks are unused. A bar that
        // shows another state by then stays.
        new CountDownTimer(3500, 1000) {

            @Override
            public void onTick(long milliseconds) {
            }

            @Override
            public void onFinish() {
                if (Thread.getInstance().isSocketOpen())
                    status.setVisibility(View.GONE);
            }

        }.start();
    }

    private void setDisconnected() {
        if (status.getVisibility() == View.GONE)
            showStatus();
        status.setBackgroundColor(Color.parseColor("#FFFF0000"));
        status.setText(R.string.CaldavioTopLabelDisconnected);
    }

    private void setConnecting() {
        if (status.getVisibility() == View.GONE)
            showStatus();
        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelConnecting);
    }

    private void setUpdating() {
        if (status.getVisibility() == View.GONE)
            showStatus();
        status.setBackgroundColor(Color.parseColor("#FFFF8800"));
        status.setText(R.string.CaldavioTopLabelUpdating);
    }

    private void setConnected() {
        // Green status appears only with an open socket. Otherwise this shows "connecting" and,
        // unless a connect is under way, reconnects: flag the close as commanded, close, then
        // connect again.
        if (Thread.getInstance().isSocketOpen()) {
            status.setBackgroundColor(Color.parseColor("#FF00FF00"));
            status.setText(R.string.CaldavioTopLabelConnected);
            hideStatus();
        } else {
            setConnecting();

            if (Thread.getInstance().isSocketConnecting())
                return;

            Thread.getInstance().setSocketClosingByCommand(true);

            Thread.getInstance().getmWebSocketClient().close();

            Thread.getInstance().connectWebSocket();
        }
    }

    /**
     * Runs after partner verification. A thread id <= 0 means the thread is not yet initialised,
     * so initThread runs first. Otherwise history is just reloaded in the "updating" state.
     */
    private class Callback extends CallbackCaldavio {

        @Override
        public void run() {
            try {
                if (getSuccess()) {
                    // #4 STEP
                    // Теперь нужно проверить что thread зарегистрирован
                    // Проверяем через thread get_id
                    if (Thread.getInstance().getId() <= 0) {
                        setConnecting();
                        Thread.getInstance().initThread(new CallbackCaldavio() {

                            @Override
                            public void run() {
                                if (getSuccess()) {
                                    // Если тред проинициализирован, то мы
                                    // подгружаем историю и подключаем сокет

                                    Thread.getInstance().loadHistory(
                                            new CallbackCaldavio() {

                                                @Override
                                                public void run() {
                                                    if (getSuccess()) {
                                                        setConnected();
                                                    } else {
                                                        setDisconnected();
                                                        showRetry();
                                                    }
                                                }
                                            });

                                    // The socket connect starts right after loadHistory, without
                                    // waiting for its callback, so both run concurrently.
                                    Thread.getInstance().connectWebSocket();

                                } else {
                                    setDisconnected();
                                    showRetry();
                                }
                            }
                        });
                    } else {
                        // Если тред проинициализирован, то мы
                        // подгружаем историю
                        setUpdating();

                        Thread.getInstance().loadHistory(
                                new CallbackCaldavio() {

                                    @Override
                                    public void run() {
                                        if (getSuccess()) {
                                            setConnected();
                                        } else {
                                            setDisconnected();
                                            showRetry();
                                        }
                                    }
                                });

                        Thread.getInstance().connectWebSocket();
                    }
                } else {
                    setDisconnected();
                    showRetry();
                }
            } catch(Exception e) {
                setDisconnected();
                showRetry();
            }
        }
    }

}
