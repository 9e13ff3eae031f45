/*
 * Abstracts cloud sign-in and save sync: register a CloudListener, run startLoginFlow, then fetch
 * or back up JSON data, with outcomes reported through the listener.
 */
package ir.aldalin.game.managers;

public interface CloudAuthManager {

    void startLoginFlow();

    void fetchDataFromCloud();
    void backupDataToCloud(String jsonData);

    // شنونده‌ای برای اطلاع از نتیجه عملیات
    interface CloudListener {
        void onLoginSuccess(String userId);
        void onLoginFailed(String error);
        void onDataFetched(String jsonData);
        void onDataBackedUp();
        void onCloudError(String error);
    }

    void setCloudListener(CloudListener listener);
}
