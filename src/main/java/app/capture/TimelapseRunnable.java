/*
 * Holds the arguments of one StartClickListener.sendTimelapseToDevices call so that call can be
 * handed off as a Runnable and made later; run passes the stored fields through unchanged, in
 * constructor order.
 */
package app.capture;

public final class TimelapseRunnable implements Runnable {
    public TimelapseRunnable(StartClickListener listener, long firstValue, long secondValue, long thirdValue, long[] firstValues, long[] secondValues, int firstNumber, int secondNumber, int thirdNumber, long lastValue) {
        this.listener = listener;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        // The arrays are stored by reference, so any changes the caller makes to them before run
        // executes are what gets sent.
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.thirdNumber = thirdNumber;
        this.lastValue = lastValue;
    }

    @Override public final void run() {
        StartClickListener.sendTimelapseToDevices(listener, firstValue, secondValue, thirdValue, firstValues, secondValues, firstNumber, secondNumber, thirdNumber, lastValue);
    }

    public final StartClickListener listener;
    public final long firstValue;
    public final long secondValue;
    public final long thirdValue;
    public final long[] firstValues;
    public final long[] secondValues;
    public final int firstNumber;
    public final int secondNumber;
    public final int thirdNumber;
    public final long lastValue;
}
