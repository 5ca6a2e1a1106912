package com.elnotra.cvr;

import java.util.Calendar;

/**
 * A MotionEventEntry keeps track of the index of a MotionEvent
 * along with timing information.
 */
public class MotionEventEntry {
    private Calendar calendar;
    private int index;

    MotionEventEntry(String timestamp, int index) {
        // Parsed once here; getTimeMillis only reads the stored calendar.
        this.calendar = Iso8601Utils.parseIso8601(timestamp);
        this.index = index;
    }
    
    public long getTimeMillis() {
        return this.calendar.getTimeInMillis();
    }
    
    public int getIndex() {
        return this.index;
    }
}
