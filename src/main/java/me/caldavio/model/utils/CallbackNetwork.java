package me.caldavio.model.utils;

/**
 * A network callback class which has additional information about
 * the success of the request and a possible response body for
 * further information processing.
 */
public abstract class CallbackNetwork implements Runnable {

    /**
     * The body to be parsed in the callback object.
     */
    private byte[] responseBody;

    /**
     * Sets the response body.
     * @param rb The response body as a byte array.
     */
    public void setResponseBody(byte[] rb) {
        // Set before run() so the callback can read it; it may be null, since the failure path
        // passes on the server body unchanged.
        responseBody = rb;
    }

    /**
     * Gets the response body.
     * @return The response body as a byte array.
     */
    public byte[] getResponseBody() {
        return responseBody;
    }

    public abstract void run();
}
