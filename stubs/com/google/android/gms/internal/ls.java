// Stand-in for the Play services' internal exception that ll's writers throw.
package com.google.android.gms.internal;

public class ls extends Exception {
    public ls(String message) {
        super(message);
    }
}
