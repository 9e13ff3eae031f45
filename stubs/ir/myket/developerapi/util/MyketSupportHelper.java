/*
 * Stand-in for the other store's (Myket) support helper, which no registry here serves: only the
 * members the game names. The store's update service is not rebuilt: setup succeeds only when the
 * store app is installed, and no update is ever reported.
 */
package ir.myket.developerapi.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MyketSupportHelper {
    public interface OnMyketSetupFinishedListener {
        void onMyketSetupFinished(MyketResult result);
    }

    public interface CheckAppUpdateListener {
        void onCheckAppUpdateFinished(MyketResult result, Update update);
    }

    private final Context context;
    private boolean setUp;

    public MyketSupportHelper(Context context) {
        this.context = context;
    }

    public void startSetup(OnMyketSetupFinishedListener listener) {
        try {
            context.getPackageManager().getPackageInfo("ir.mservices.market", 0);
            setUp = true;
        } catch (PackageManager.NameNotFoundException e) {
            setUp = false;
        }
        listener.onMyketSetupFinished(new MyketResult(setUp));
    }

    public void getAppUpdateStateAsync(CheckAppUpdateListener listener) {
        listener.onCheckAppUpdateFinished(new MyketResult(setUp), new Update(false, 0, ""));
    }
}
