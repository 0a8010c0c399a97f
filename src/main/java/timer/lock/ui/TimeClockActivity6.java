package timer.lock.ui;

/**
 * The clock lock screen that TimeFirstActivity opens: the alarm dial as it is.
 */
public class TimeClockActivity6 extends AlarmDialActivity {
}
