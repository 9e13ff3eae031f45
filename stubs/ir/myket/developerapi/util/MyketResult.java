/* Stand-in for the other store's (Myket) helper: the outcome of a call. */
package ir.myket.developerapi.util;

public class MyketResult {
    private final boolean success;

    public MyketResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
