/*
 * Checked exception that carries a second string, detail, alongside the usual message, readable
 * through getDetail.
 */
package app.ui;

public class ErrorDetailException extends Exception {
    private String detail;

    public ErrorDetailException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }
}
