package me.caldavio;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import me.caldavio.model.AvatarManager;
import me.caldavio.model.Partner;
import me.caldavio.model.RateManager;
import me.caldavio.model.User;

/**
 * Singleton, we can work with its. So he controls all.
 */
public class  Caldavio {
    /**
     * Created eagerly at class load; context and application stay null until setContext is called.
     */
    private static Caldavio ourInstance = new Caldavio();
    private Context context;
    private Application application;

    private String starsHeaderText;
    private String starsBodyText;
    private String rateBodyText;
    private String rateHeaderText;

    public static Caldavio getInstance() {
        return ourInstance;
    }

    /**
     * Default texts for the rate and stars prompts, used until the setters below replace them.
     */
    private Caldavio() {
        starsHeaderText = "Оцени приложение!";
        starsBodyText = "Если вы довольны работой нашего приложения, оставьте отзыв! " +
                "Это займет у вас не более 3 минут.";
        rateBodyText = "Если вы довольны работой нашего приложения, оставьте отзыв! " +
                "Это займет у вас не более 3 минут.";
        rateHeaderText = "Оцени приложение!";
    }

    /**
     * Set new device_token of the user
     * @param deviceToken new device_token
     */
    public void regDeviceId(String deviceToken)
    {
        User.getInstance().setDeviceToken(deviceToken);
    }

    /**
     * Add new info about partner - its API key
     * @param key API key of the partner
     */
    public void setApikey(String key) {
        // getApplicationName reads the stored context, so setContext must run before this or the
        // call fails on a null context.
        Partner.getInstance().setApikey(key);
        Partner.getInstance().setAppName( getApplicationName() );
        // The avatar is re-sent only once the user already has an id.
        if(User.getInstance()!=null && !User.getInstance().getId().equals("") )
            User.getInstance().sentAvatar(User.getInstance().getPathToAvatar());
    }

    /**
     * Add new info about user - its external id
     * @param id external id of the user
     */
    public void setUserId(String id)
    {
        User.getInstance().setExtId( id );
    }

    /**
     * Add new info about user - its email
     * @param email email of the user
     */
    public void setUserEmail(String email)
    {
        User.getInstance().setEmail(email);
    }

    /**
     * Add a few new info about user and send it to server
    */
    public void sendUserParams()
    {
        User.getInstance().sendSpecParams();
    }

    /**
     * Open chat activity (thread)
     */
    public void showChat()
    {
        showCaldavio();
    }

    /**
     * Open chat activity (thread) with tech info
     * @param com_info some info, e.x. number of accaunt or error`s status and somating if it need
     */
    public void showChat(String com_info) {
        me.caldavio.model.Thread.getInstance().setTechInfo( com_info );
        showCaldavio();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the stored context may be an application or
     * service context rather than an activity.
     */
    private void showCaldavio() {
        Intent intent = new Intent( getContext(), CaldavioActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // User params are sent again every time the chat is opened.
        User.getInstance().sendSpecParams();
    }

    /**
     * This function set context, and adds functionality for catch the state of the activities
     * @param ctx context of the application
     */
    public void setContext(Context ctx) {
        context = ctx;
        application = (Application) ctx.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new CaldavioApplicationCallbackListener());
        RateManager.appLaunched( application );
    }
    /**
     * This function recieve Bundle of a push message and shows a notification for it,
     * unless the chat socket is open (then the message is thrown away)
     * @param mesdata message`s data
     * @param is service that received the message
     * @param icon id of the small notification icon
     */
    public  void recievedNotification(Bundle mesdata, IntentService is, int icon)
    {
        // While the chat socket is open the chat is live, so the push is dropped and no
        // notification is shown.
        if ( me.caldavio.model.Thread.getInstance().isSocketOpen() )
            return;
        NotificationManager mNotificationManager =
                (NotificationManager) is.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pIntent = PendingIntent.getActivity( is, 0,
                new Intent(is, CaldavioActivity.class), 0);

        // The avatar manager must be initialized before the sender avatar is fetched below.
        AvatarManager.getInstance().init(is.getBaseContext());

        String sender = mesdata.getString("sender_id");
        String mes = mesdata.getString("text");

        Intent resultIntent = new Intent( is, CaldavioActivity.class );

        // Sets up with the application of the receiving service when no context was set, so
        // getApplicationName below has a context to read; a set-up app is not set up again.
        Context new_ctx = getContext();
        if ( new_ctx == null) {
            new_ctx = is.getApplicationContext();
            setContext(new_ctx);
        }

        Bitmap bmAvatar = AvatarManager.getInstance().getNotificationAvatarForSender(sender);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder( is )
                        .setLargeIcon(bmAvatar)
                        .setSmallIcon( icon )
                        .setContentTitle( getApplicationName() )
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mes))
                        .setContentText(mes)
                        .setAutoCancel(true);

        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                new_ctx,
                0,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Blue LED, 3000 ms on and 3000 ms off.
        mBuilder.setLights( Color.BLUE, 3000, 3000);

        AudioManager am = (AudioManager) new_ctx.getSystemService(Context.AUDIO_SERVICE);
        // Sound is added only in normal ringer mode; silent and vibrate modes get none.
        if ( am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(notification);
        }

        Notification notif = mBuilder.build();
        // Vibration is added to the already built notification through its defaults.
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        mBuilder.setContentIntent(pIntent);

        // The id is always 1, so a newer message replaces the previous notification instead of
        // stacking.
        mNotificationManager.notify(1, notif);
    }

    public void saveNewAvatar(String path)
    {
        User.getInstance().sentAvatar(path);
    }
    /**
     * Return name of a parner`s application
     */
    private String getApplicationName() {
        return  getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
    }

    public Context getContext()
    {
        return context;
    }

    public Context getApplication()
    {
        return application;
    }

    public void setRateTextColor(int color)
    {
        Partner.getInstance().getRateData().setRateTextColor(color);
    }
    public void setRateBackgroundColor(int color)
    {
        Partner.getInstance().getRateData().setRateBackgroundColor(color);
    }

    public void setRateHeaderText(String text)
    {
        rateHeaderText = text;
    }
    public void setRateBodyText(String text)
    {
        rateBodyText = text;
    }

    public void setStarsHeaderText(String text)
    {
        starsHeaderText = text;
    }
    public void setStarsBodyText(String text)
    {
        starsBodyText = text;
    }

    public String getStarsBodyText() {
        return starsBodyText;
    }

    public String getStarsHeaderText() {
        return starsHeaderText;
    }

    public String getRateBodyText() {
        return rateBodyText;
    }

    public String getRateHeaderText() {
        return rateHeaderText;
    }
}
