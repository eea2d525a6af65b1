/*
 * Declares a no-argument method, two tag-and-value overloads that may throw ls, and a byte-array
 * method.
 */
package com.google.android.gms.internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

interface ll {
    void a();

    void a(int tag, long value) throws ls;

    void a(int tag, String value) throws ls, UnsupportedEncodingException;

    byte[] b() throws IOException;
}
