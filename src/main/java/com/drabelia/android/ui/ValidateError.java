package com.drabelia.android.ui;

/**
 * One failed check of a form: the id of the field at fault and the message to show.
 */
public class ValidateError {
    private final int field;
    private final String message;

    public ValidateError(int field, String message) {
        this.field = field;
        this.message = message;
    }

    public int getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }
}
