/*
 * Lets shared game code ask the platform to open its store page.
 */
package ir.aldalin.game;

public interface AppStoreClient {
    void openStoreForUpdate();
}
