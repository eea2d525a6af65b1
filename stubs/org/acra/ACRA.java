// Stand-in for ACRA, the crash reporter: nothing is reported; its reporter only keeps the custom data.
package org.acra;

public final class ACRA {
    private static final ErrorReporter reporter = new ErrorReporter();

    private ACRA() {
    }

    public static ErrorReporter getErrorReporter() {
        return reporter;
    }
}
