/*
 * A service that shows rating prompts as system alert windows over other apps. onCreate gets the
 * window manager, the inflater and a two-slot array. onStartCommand builds the rate and stars
 * views the first time and reads the "caldavio.send_rate" and "caldavio.send_stars" extras. It
 * then shows at most one prompt, and only when neither prompt is already visible. onDestroy hides
 * whichever views are shown, and the lifecycle listener stops this service when the app goes to
 * the background.
 */
package me.caldavio;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;

import me.caldavio.overlays.CaldavioOverlayView;
import me.caldavio.overlays.CaldavioRate;
import me.caldavio.overlays.CaldavioStars;

public class CaldavioOverlay extends Service {

    protected WindowManager windowManager;
    /**
     * Indexed by TypeOfOverlay values. Only RATE (0) and STARS (1) fit, because the array has two
     * slots.
     */
    protected CaldavioOverlayView[] overlays;
    protected LayoutInflater inflater;

    /**
     * Its values index the overlays array. CHATHEADS is 2, past the two slots, and nothing here
     * uses it as an index.
     */
    protected enum TypeOfOverlay {
        RATE(0), STARS(1), CHATHEADS(2);

        private final int value;
        private TypeOfOverlay(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // This is a start-only service: returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        // Both slots stay null until onStartCommand fills them through initRate and initStars.
        overlays = new CaldavioOverlayView[2];
    }

    @Override
    public int onStartCommand(Intent myIntent, int flags, int startId) {
        // создаём оверлеи, если они ещё не созданы
        boolean isSendRate = false;
        boolean isSendStars = false;
        // Both views must exist before isRatingAskShown runs, because it calls isShown on each
        // slot.
        if ( overlays[TypeOfOverlay.RATE.getValue()] == null ) initRate();
        if ( overlays[TypeOfOverlay.STARS.getValue()] == null ) initStars();
        // Only the presence of each key matters, and the extra values are never read. A null
        // intent, or one without extras, shows nothing.
        if ( myIntent != null && myIntent.getExtras() != null ) {
            if (myIntent.getExtras().containsKey("caldavio.send_rate"))
                isSendRate = true;
            if (myIntent.getExtras().containsKey("caldavio.send_stars"))
                isSendStars = true;
        }
        // проверка на то, что уже какой-то оверлей показан
        if ( !isRatingAskShown() && (isSendStars || isSendRate ) ) {
            // Stars win when both keys are present: an intent that carries both extras shows only
            // the stars prompt.
            if (isSendStars)
                showStars();
            else if (isSendRate)
                showRate();
        }
        return super.onStartCommand(myIntent, flags, startId);
    }

    /**
     * True if either prompt is visible, so a second start while one prompt is showing does not put
     * another on screen.
     */
    private boolean isRatingAskShown() {
        return overlays[TypeOfOverlay.RATE.getValue()].isShown()
                || overlays[TypeOfOverlay.STARS.getValue()].isShown();
    }

    private void initStars() {
        // A full-screen, translucent system alert window. It takes no key focus, passes touches
        // outside its area to the windows behind it, and is told about those touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.windowAnimations = android.R.style.Animation_Dialog;
        // An existing view in the slot is kept.
        if ( overlays[TypeOfOverlay.STARS.getValue()] == null )
            overlays[TypeOfOverlay.STARS.getValue()] = new CaldavioStars( getApplicationContext(), inflater, windowManager, params );
    }
    private void initRate() {
        // Uses the same type and flags as the stars window, but the window is only as tall as its
        // content and uses the translucent animation.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.windowAnimations = android.R.style.Animation_Translucent;
        if ( overlays[TypeOfOverlay.RATE.getValue()] == null )
            overlays[TypeOfOverlay.RATE.getValue()] = new CaldavioRate( getApplicationContext(), inflater, windowManager, params );
    }

    @Override
    public void onDestroy() {
        // Each shown view is hidden so no alert window outlives the service.
        for ( CaldavioOverlayView overlay : overlays )
            removeOverlay( overlay );
        super.onDestroy();
    }

    public void showStars()
    {
        // Needs initStars to have run first. onStartCommand makes sure of that before it calls
        // this method.
        overlays[TypeOfOverlay.STARS.getValue()].showView();
    }
    public void showRate()
    {
        overlays[TypeOfOverlay.RATE.getValue()].showView();
    }
    public void showChatHeads()
    {

    }

    protected void removeOverlay( CaldavioOverlayView overlay )
    {
        // Views that are not shown are left as they are, for example a view that was never shown.
        if ( overlay.isShown() )
        {
            overlay.hideView();
        }
    }
}
