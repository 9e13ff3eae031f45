/*
 * Android entry activity that builds the game with store billing, store login, a store-update
 * opener, the OS version and the device's Android ID, then starts it under libGDX. Once the game
 * exists, it binds to the Bazaar update-check service. When that service reports a newer version
 * code than the installed one, it calls showUpdateBanner on the game. Login results that come back
 * to the activity go to the auth client, and on destroy the billing client is disposed and the
 * service is unbound.
 */
package ir.aldalin.game.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.farsitel.bazaar.IUpdateCheckService;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.AppStoreClient;
import ir.aldalin.game.R;
import ir.aldalin.game.managers.BillingManager;
import ir.myket.developerapi.util.MyketResult;
import ir.myket.developerapi.util.MyketSupportHelper;
import ir.myket.developerapi.util.Update;

public class AndroidLauncher extends AndroidApplication {

    private BillingManager billingClient;
    private IAuthClient bazaarAuthClient;

    private static final String TAG = "UpdateCheck";
    private IUpdateCheckService bazaarService;
    private AldalinGame myGame;
    private MyketSupportHelper mMyketHelper;
    private ServiceConnection bazaarConnection;

    private boolean isBazaarInstalled(android.content.Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.farsitel.bazaar", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(R.style.GdxTheme);
        super.onCreate(savedInstanceState);

        
        
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

        config.useImmersiveMode = true;

        // On Android 9 and later, SHORT_EDGES lets the immersive game draw into the display cutout
        // area instead of leaving bars there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutHelper.setLayoutInDisplayCutoutMode(params, android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // Opens the store app's page for this package; if that throws, for example because the
        // store app is not installed, it falls back to the web page.
        AppStoreClient storeClient = new AppStoreClient() {
                       @Override
            public void openStoreForUpdate() {
             
                try {
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                    intent.setPackage("com.farsitel.bazaar");
                    startActivity(intent);
                } catch (Exception e) {
                                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/ir.aldalin.game")));
                }
            }
        };
        billingClient = new StoreBillingClient(this);
                bazaarAuthClient = new BazaarAuthClient(this);

        String deviceOSVersion = "Android " + android.os.Build.VERSION.RELEASE;
        // ANDROID_ID can be null, in which case the literal "Unknown" becomes the device ID.
        String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String uniqueId = (androidId != null) ? androidId : "Unknown";
        myGame = new AldalinGame(billingClient, bazaarAuthClient, storeClient, deviceOSVersion, uniqueId);
        // initialize hands the game to the libGDX Android backend; the game's create runs later on
        // the GL thread, not here.
        initialize(myGame, config);

        // Started after myGame is assigned so the service callback can reach the game.
        initBazaarUpdate();

    }

    private void initBazaarUpdate() {
        // Service callbacks arrive on the main thread; showUpdateBanner reposts the work to the
        // render thread.
        bazaarConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bazaarService = IUpdateCheckService.Stub.asInterface(service);
                try {
                    long versionStore = bazaarService.getVersionCode(getPackageName());

                    android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // On API 28 and later the long version code is read, and older devices use the
                    // int versionCode; for example, a store value of 3 against an installed 2
                    // requests the banner with store name "bazaar".
                    long currentVersion = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ?
                        pInfo.getLongVersionCode() : pInfo.versionCode;

                    if (versionStore > currentVersion && myGame != null) {
                        Log.i(TAG, "آپدیت بازار یافت شد! نسخه استور: " + versionStore);
                        myGame.showUpdateBanner(versionStore, "bazaar");
                    } else {
                        Log.i(TAG, "شما آخرین نسخه بازار را دارید یا به اینترنت متصل نیستید.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "خطا در بررسی آپدیت بازار: " + e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bazaarService = null;
            }
        };

        // If the store service is absent, the bind never connects and no update check happens;
        // exceptions here are only logged.
        try {
            Intent intent = new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND");
            intent.setPackage("com.farsitel.bazaar");
            bindService(intent, bazaarConnection, android.content.Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "کافه بازار روی این دستگاه نصب نیست.");
        }
    }

    private void initMyketUpdate() {
        try {
            mMyketHelper = new MyketSupportHelper(this);

            mMyketHelper.startSetup(new MyketSupportHelper.OnMyketSetupFinishedListener() {
                @Override
                public void onMyketSetupFinished(MyketResult result) {
                    if (!result.isSuccess()) {
                        Log.e(TAG, "خطا در اتصال به سرویس مایکت (احتمالاً نصب نیست یا اینترنت قطع است)");
                        return;
                    }
                    checkMyketVersion();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "خطا در راه‌اندازی اولیه سرویس مایکت.");
        }
    }

    private void checkMyketVersion() {
        mMyketHelper.getAppUpdateStateAsync(new MyketSupportHelper.CheckAppUpdateListener() {
                       @Override
            public void onCheckAppUpdateFinished(MyketResult result, Update update) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "مشکل در دریافت اطلاعات از مایکت (قطعی اینترنت)");
                    return;
                }

                if (update.isUpdateAvailable()) {
                    Log.i(TAG, "آپدیت مایکت یافت شد! توضیحات: " + update.getDescription());
                    if (myGame != null) {
                        myGame.showUpdateBanner(update.getVersionCode(), "myket");
                    }
                } else {
                    Log.i(TAG, "شما آخرین نسخه مایکت را دارید.");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 1001 go to the auth client to finish login; other codes are
        // ignored here.
        if (requestCode == BazaarAuthClient.REQ_CODE_LOGIN) {
                        bazaarAuthClient.handleLoginResult(data);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.dispose();
        }
        // unbindService throws if the connection was never bound, so that exception is swallowed.
        if (bazaarConnection != null) {
            try {
                unbindService(bazaarConnection);
            } catch (Exception e) {
                            }
        }
    }
}
