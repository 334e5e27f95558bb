// Stand-in for the game: only what this mod calls.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(CrashReport report) {
        super(report.title, report.exception);
    }
}
