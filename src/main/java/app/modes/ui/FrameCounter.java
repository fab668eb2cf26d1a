/*
 * Plain holder pairing a panorama row's finished frame count with its total; nothing keeps current
 * between zero and total.
 */
package app.modes.ui;

/**
 * One panorama row on the status screens: frames done so far out of the row's total.
 */
public class FrameCounter {

    private int total;
    private int current;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }
}
