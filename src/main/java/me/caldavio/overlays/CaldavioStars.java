package me.caldavio.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.Partner;
import me.caldavio.model.CaldavioRateUsage;
import me.caldavio.model.CaldavioRateUsageManager;

/**
 * This class implements the view of a "stars" type rate. It is part
 * of the rate functionality implemented in the SDK.
 * The view displays a rating where the user should pick 1 to 5 stars,
 * together with a header and body text.
 * The user has the following options: give a rating or decide later
 * (which can be done by touching the background or the 'later' button).
 */
public class CaldavioStars extends CaldavioOverlayView {

    public static String type = "stars";

    public CaldavioStars(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        super(context, inflater, windowManager, params);
    }

    @Override
    public View createView() {
        View overlay = inflater.inflate(R.layout.caldavio_stars, null);
        RatingBar ratingBar = overlay.findViewById(R.id.ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Layer 2 of the rating bar drawable is the filled-star layer, tinted orange with rgb(250,
        // 149, 16).
        stars.getDrawable(2).setColorFilter(Color.rgb(250, 149, 16), PorterDuff.Mode.SRC_ATOP);

        TextView header = overlay.findViewById(R.id.caldavio_stars_header);
        header.setText(Caldavio.getInstance().getStarsHeaderText());

        TextView body = overlay.findViewById(R.id.caldavio_stars_body);
        body.setText(Caldavio.getInstance().getStarsBodyText());

        // Position in the center of the screen
        params.gravity = Gravity.CENTER;

        // Register for touch events on back area and 'later' button
        RelativeLayout back = overlay.findViewById(R.id.back);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user input counts. The setRating(0) reset below calls this listener again
                // with fromUser false, and that call is ignored.
                if (fromUser) {
                    // This truncates to whole stars, so 3.5 is reported as 3, while the test below
                    // uses the raw value.
                    rate_result = (int) rating;
                    System.out.println(rate_result);

                    // Rating is more than 3 stars. User should be redirected to store
                    if (rating >= 4) {
                        userGoesToStore();
                    } else {
                        userGoesToSupport();
                    }

                    // reset stars
                    ratingBar.setRating(0);
                    rate_result = 0;
                }
            }
        });

        // Touch event should delay the rating
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch, including the first DOWN, defers the rating. Returning false leaves
                // the event unconsumed.
                userAskedForLater();
                return false;
            }
        });

        // Uses a touch listener instead of a click listener, so deferring happens on press, not on
        // release.
        Button later = overlay.findViewById(R.id.caldavio_stars_later);
        later.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userAskedForLater();
                return false;
            }
        });

        return overlay;
    }

    @Override
    public void showView() {
        super.showView();
    }

    @Override
    protected void generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult result) {
        CaldavioRateUsageManager usageManager = Partner.getInstance().getRateUsages();
        // For store and support exits this carries the star count set just before. A later exit
        // carries 0, as the count is reset after each rating.
        CaldavioRateUsage usage = usageManager.generateUsage(result, type, rate_result);
        usageManager.getUsages().add(usage);
        usageManager.sendUsage(usage);
    }
}
