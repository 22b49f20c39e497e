package com.drabelia.android;

/**
 * An exception thrown when login credentials are invalid
 */
public class InvalidLoginException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = 7344916586202772819L;

    public InvalidLoginException(String detailMessage) {
        super(detailMessage);
    }
}
