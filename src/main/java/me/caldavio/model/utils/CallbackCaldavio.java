package me.caldavio.model.utils;

/**
 * Callback class for SDK functions which gives information
 * about the success of the request.
 */
public abstract class CallbackCaldavio implements Runnable {

     /**
     * A boolean indicating if the request was successfully executed.
     */
    private boolean success;

    /**
     * Sets the success attribute.
     * @param sc A boolean indicating the success of the request.
     */
    public void setSuccess(boolean sc) {
        success = sc;
    }

    /**
     * Gets the success attribute.
     * @return A boolean indicating the success of the request.
     */
    public boolean getSuccess() {
        // Defaults to false until setSuccess is called, so read it only after the caller has set
        // it.
        return success;
    }

    public abstract void run();
}
