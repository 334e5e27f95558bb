// Stand-in for the game: only what this mod calls.
package net.minecraft;

public class CrashReport {
    final String title;
    final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    /**
     * The category is not kept here, while the game adds it to the report's details.
     */
    public CrashReportCategory addCategory(String name) {
        return new CrashReportCategory(name);
    }
}
