package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * A worker's shift ON/OFF status with time stamp.
 *
 */
public class ShiftState {
    
    /**
     * Gson needs this captured generic type to read a JSON array as List<ShiftState>, because a
     * plain class literal would lose the element type.
     */
    public static Type shiftStateList = new TypeToken<List<ShiftState>>() {}.getType();

    @Expose
    public boolean shift_on;

    @Expose
    public Date end_at;

    @Expose
    public Date updated_at;
    
    @Override
    public String toString() {
    	// end_at is not included in this text.
    	return String.format("ShiftState: [shift_on=%s, updated_at=%s]", shift_on, updated_at);
    }

}
