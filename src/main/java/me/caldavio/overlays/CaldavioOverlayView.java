package me.caldavio.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import me.caldavio.Caldavio;
import me.caldavio.model.RateManager;
import me.caldavio.model.CaldavioRateUsage;

/**
 * The abstract class CaldavioOverlayView represents all overlay views which are
 * added to the Window Manager.
 * It has two concrete classes: CaldavioRate and CaldavioStars.
 */
public abstract class CaldavioOverlayView {

    /**
     * Device specific window manager enabling overlay
     * views on android
     */
    WindowManager windowManager;

    /**
     * Inflater used to create view from XML
     */
    LayoutInflater inflater;

    /**
     * Layout parameters for the used overlay view layout
     */
    WindowManager.LayoutParams params;

    /**
     * The view available to the user of the window manager
     */
    View overlay;

    /**
     * The context from the Android service class
     */
    Context context;

    /**
     * If user does not rate from 1 - 5 the value will stay 0
     */
    int rate_result;

    /**
     * Indicates if the view is shown on screen
     */
    boolean isShown;

    /**
     * This is called from the base constructor before subclass field initialisers run, so
     * implementations may only use the fields assigned before it.
     */
    public abstract View createView();

    /**
     * Constructor for CaldavioOverlayView.
     *
     * @param context       The context from the Android service class.
     * @param inflater      Inflater used to create view from XML.
     * @param windowManager Device specific window manager enabling overlay views on android.
     * @param params        Layout parameters for the used overlay view layout.
     */
    public CaldavioOverlayView(Context context, LayoutInflater inflater, WindowManager windowManager, WindowManager.LayoutParams params) {
        this.context = context;
        this.inflater = inflater;
        this.windowManager = windowManager;
        this.params = params;
        this.isShown = false;
        // This must stay last, because createView reads inflater and params, which are assigned
        // above.
        overlay = createView();
    }

    /**
     * Opens store.
     */
    void openStore() {
        RateManager.rateApp(context);
    }

    /**
     * Opens the support chat.
     */
    void openCaldavio() {
        Caldavio.getInstance().showChat("User is not satisfied");
    }

    /**
     * Shows the view.
     */
    public void showView() {
        // The guard keeps the same view from being added to the window manager twice.
        if (!isShown) {
            setShown(true);
            windowManager.addView(getView(), getParams());
        }
    }

    /**
     * Hides the view.
     */
    public void hideView() {
        // The guard keeps removeView from running on a view that is not currently added.
        if (isShown) {
            setShown(false);
            windowManager.removeView(getView());
        }
    }

    /**
     * Returns if the view is shown.
     *
     * @return A boolean indicating the visibility of the view.
     */
    public boolean isShown() {
        return isShown;
    }

    /**
     * Sets the isShown attribute to the given boolean value.
     *
     * @param isShown The visibility state which should be set.
     */
    public void setShown(boolean isShown) {
        this.isShown = isShown;
    }

    /**
     * Returns the layout parameters.
     *
     * @return WindowManager.LayoutParams object for manipulating the window layout for different devices.
     */
    public WindowManager.LayoutParams getParams() {
        return params;
    }

    /**
     * Sets the layout parameters.
     *
     * @param params WindowManager.LayoutParams object for manipulating the window layout for different devices.
     */
    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    /**
     * Returns the created overlay view.
     *
     * @return View of the given overlay.
     */
    public View getView() {
        return overlay;
    }

    /**
     * Generates usage for rate
     *
     * @param result Result of action
     */
    protected abstract void generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult result);

    /**
     * Order: the store opens, the overlay is removed, the click is recorded, and last the usage is
     * reported with the current rate_result. Subclasses reset rate_result only after this returns.
     */
    protected void userGoesToStore() {
        openStore();
        hideView();
        RateManager.rateClicked();
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.store);
    }

    protected void userGoesToSupport() {
        openCaldavio();
        hideView();
        RateManager.rateClicked();
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.support);
    }

    /**
     * Same steps as the other exits, but the manager records a cancel instead of a click.
     */
    protected void userCancelledRate() {
        hideView();
        RateManager.cancelRate();
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.cancel);
    }

    /**
     * Deferring records no click. hideView does nothing if the view is already hidden.
     */
    protected void userAskedForLater() {
        hideView();
        RateManager.rateLater();
        generateRateUsage(CaldavioRateUsage.CaldavioRateActionResult.later);
    }

}
