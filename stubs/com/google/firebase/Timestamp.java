/*
 * A stand-in for com.google.firebase.Timestamp, the time value of Cloud Firestore (the back end can't
 * be had here, so Firestore is kept in memory): a point in time with millisecond precision.
 */
package com.google.firebase;

import java.util.Date;

public class Timestamp implements Comparable<Timestamp> {

    private final long milliseconds;

    public Timestamp(Date date) {
        milliseconds = date.getTime();
    }

    public Date toDate() {
        return new Date(milliseconds);
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(milliseconds, other.milliseconds);
    }
}
