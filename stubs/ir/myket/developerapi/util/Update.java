/* Stand-in for the other store's (Myket) helper: an update's state. */
package ir.myket.developerapi.util;

/**
 * Holds an update's availability, version code and description, fixed at construction.
 */
public class Update {
    private final boolean available;
    private final long versionCode;
    private final String description;

    public Update(boolean available, long versionCode, String description) {
        this.available = available;
        this.versionCode = versionCode;
        this.description = description;
    }

    public boolean isUpdateAvailable() {
        return available;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getDescription() {
        return description;
    }
}
