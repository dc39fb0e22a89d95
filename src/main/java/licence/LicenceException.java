/*
 * Exception carrying a numeric code that says which licence check failed.
 */
package licence;

public class LicenceException extends Exception {
    public static final int EXPIRED_BETA = 8;

    public final int code;

    public LicenceException(int code) {
        this.code = code;
    }
}
