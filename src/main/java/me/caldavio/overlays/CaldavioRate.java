package me.caldavio.overlays;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.Partner;
import me.caldavio.model.CaldavioRateData;
import me.caldavio.model.CaldavioRateUsage;
import me.caldavio.model.CaldavioRateUsageManager;

/**
 * This class implements the view of a "rate" type rate. It is part
 * of the rate functionality implemented in the SDK.
 * The view displays the partner's colors and a header and body text.
 * The user has the following options: visit store, visit support, or
 * decide later (which is implemented by swiping to the right).
 */
public class CaldavioRate extends CaldavioOverlayView {

    /**
     * Type tag sent with every usage this view reports.
     */
    public static String type = "rate";

    public CaldavioRate(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        super(context, inflater, windowManager, params);
    }

    @Override
    public View createView() {
        // This runs inside the base constructor, so inflater and params are already set. params is
        // changed below, before showView adds the view.
        View overlay = inflater.inflate(R.layout.caldavio_rate, null);
        // Every text and both button outlines take the partner's rate text colour. The stroke
        // width of 2 is in pixels.
        CaldavioRateData rateData = Partner.getInstance().getRateData();

        // Set the rate info colors
        ((GradientDrawable) overlay.findViewById(R.id.caldavio_goto_advice).getBackground()).setStroke(2, rateData.getRateTextColor());
        ((GradientDrawable) overlay.findViewById(R.id.caldavio_goto_store).getBackground()).setStroke(2, rateData.getRateTextColor());
        ((TextView) overlay.findViewById(R.id.caldavio_rate_header)).setTextColor(rateData.getRateTextColor());
        ((TextView) overlay.findViewById(R.id.caldavio_rate_body)).setTextColor(rateData.getRateTextColor());
        ((Button) overlay.findViewById(R.id.caldavio_goto_advice)).setTextColor(rateData.getRateTextColor());
        ((Button) overlay.findViewById(R.id.caldavio_goto_store)).setTextColor(rateData.getRateTextColor());

        // Set rate header and rate body from the Caldavio instance
        TextView header = overlay.findViewById(R.id.caldavio_rate_header);
        header.setText(Caldavio.getInstance().getRateHeaderText());

        TextView body = overlay.findViewById(R.id.caldavio_rate_body);
        body.setText(Caldavio.getInstance().getRateBodyText());
        overlay.setBackgroundColor(rateData.getRateBackgroundColor());

        // Set the click listeners
        overlay.findViewById(R.id.caldavio_goto_advice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userGoesToSupport();
                // Reset after the usage is reported, so the report carries the current value and
                // the next choice starts from 0.
                rate_result = 0;
            }
        });
        overlay.findViewById(R.id.caldavio_goto_store).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userGoesToStore();
                // Same order as the support button: report first, then reset.
                rate_result = 0;
            }
        });

        // Fix position at top of device for the rate view
        params.gravity = Gravity.TOP;

        // Interaction to show overlay later
        overlay.setOnTouchListener(new View.OnTouchListener() {
            // These are screen coordinates, so moving the overlay does not change the gesture
            // delta.
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // DOWN must be consumed to receive the MOVE events that follow.
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // For example, down at (100, 300) and move to (160, 320) gives x 60 and y
                        // 20. That is a right swipe, because 60 is greater than 20.
                        int xDirection = (int) (event.getRawX() - initialTouchX);
                        int yDirection = (int) (event.getRawY() - initialTouchY);

                        // Ask again later after the user swiped to the right
                        if (xDirection > 0 && xDirection > Math.abs(yDirection)) {
                            userAskedForLater();
                        }
                        return true;
                }
                // Other actions are not consumed.
                return false;
            }
        });

        return overlay;
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void showView() {
        super.showView();
    }

    @Override
    protected void generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult result) {
        CaldavioRateUsageManager usageManager = Partner.getInstance().getRateUsages();
        // This view never takes a rating, so rate_result is always 0 here.
        CaldavioRateUsage usage = usageManager.generateUsage(result, type, rate_result);
        // The usage is kept in the manager's list and also sent at once.
        usageManager.getUsages().add(usage);
        usageManager.sendUsage(usage);
    }
}
