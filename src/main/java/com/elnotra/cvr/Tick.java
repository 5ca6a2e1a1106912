/*
 * Holds two ints fixed at construction, a tick's x position and its length in px, and returns them
 * unchanged through its getters.
 */
package com.elnotra.cvr;

/**
 * One tick line of a TimeMarkerView: its x position and its length, both in px.
 */
class Tick {
    private final int position;
    private final int length;

    Tick(int position, int length) {
        this.position = position;
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }
}
