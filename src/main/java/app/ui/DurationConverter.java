/*
 * Adds hours, minutes, seconds and millis as int products into one millisecond count, so 1h 2m 3s
 * 4ms gives 3723004.
 */
package app.ui;

public class DurationConverter {
    public static long toMillis(int hours, int minutes, int seconds, int millis) {
        int hoursMillis = hours * 60 * 60 * 1000;
        int minutesMillis = minutes * 60 * 1000;
        int secondsMillis = seconds * 1000;
        return hoursMillis + minutesMillis + secondsMillis + millis;
    }
}
