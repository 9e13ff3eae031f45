/*
 * Launches the Android activity under Robolectric with the store's update service bound to a local
 * stub. It then checks the game the activity builds: its billing and cloud clients, the update
 * banner, a purchase routed through a proxy activity, and sign-in with backup and restore. Tests
 * idle the main looper and, where needed, run the launcher's queued runnables themselves, so those
 * effects land before the asserts.
 */
package ir.aldalin.game.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.farsitel.bazaar.IUpdateCheckService;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.BuildConfig;
import ir.aldalin.game.managers.BillingManager;
import ir.aldalin.game.managers.CloudAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /** Serves the store's update service with the given version, then starts the launcher. */
    private static AndroidLauncher startWithStoreVersion(long storeVersion) {
        Intent bind = new Intent("com.farsitel.bazaar.service.UpdateCheckService.BIND").setPackage("com.farsitel.bazaar");
        // Robolectric answers bindService for this exact intent with the given component and
        // binder, so the launcher's version check reaches this stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", "UpdateCheckService"), new IUpdateCheckService.Stub() {
                    @Override
                    public long getVersionCode(String packageName) {
                        return storeVersion;
                    }
                });
        // setup() drives the activity through create, start and resume; idling the main looper
        // then delivers the service connection and other posted main-thread work.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    private static AldalinGame game() {
        // libGDX's Android backend sets Gdx.app, so this only works after startWithStoreVersion
        // and reads the most recently started launcher.
        return (AldalinGame) Gdx.app.getApplicationListener();
    }

    @Test
    public void launcherBuildsTheGameWithTheStoreClients() {
        startWithStoreVersion(BuildConfig.VERSION_CODE);
        AldalinGame game = game();
        assertTrue(game.billingManager instanceof StoreBillingClient);
        assertTrue(game.cloudManager instanceof BazaarAuthClient);
        assertEquals("bazaar", game.billingManager.getStoreName());
    }

    @Test
    public void newerStoreVersionReachesTheUpdateBanner() {
        AndroidLauncher launcher = startWithStoreVersion(BuildConfig.VERSION_CODE + 1);
        // The update result reaches the game through the launcher's runnables; running them
        // applies it, so a store version of VERSION_CODE + 1 sets the pending flag.
        for (Runnable r : launcher.getRunnables()) r.run();
        assertTrue(game().hasPendingUpdate);
        assertEquals("bazaar", game().targetUpdateStore);
    }

    @Test
    public void sameStoreVersionShowsNoBanner() {
        AndroidLauncher launcher = startWithStoreVersion(BuildConfig.VERSION_CODE);
        for (Runnable r : launcher.getRunnables()) r.run();
        // With equal version codes nothing is newer, so the flag stays false even after the
        // runnables run.
        assertFalse(game().hasPendingUpdate);
    }

    @Test
    public void purchaseGoesThroughTheProxyAndStaysUnpaid() {
        AndroidLauncher launcher = startWithStoreVersion(BuildConfig.VERSION_CODE);
        List<String> events = new ArrayList<>();
        game().billingManager.setBillingListener(new BillingManager.BillingListener() {
            public void onPurchaseSucceeded(String sku) { events.add("paid " + sku); }
            public void onPurchaseFailed(String message) { events.add("failed"); }
            public void onSubscriptionStatusChecked(boolean subscribed) { events.add("subscribed " + subscribed); }
        });
        game().billingManager.purchaseProduct(BillingManager.SKU_SUBSCRIPTION_YEARLY, null);
        // Idling runs main-thread work the purchase queued, so the proxy activity's start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxy = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BillingProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertEquals(BillingManager.SKU_SUBSCRIPTION_YEARLY, proxy.getStringExtra("SKU"));

        // Building the proxy from the recorded intent runs its lifecycle; the listener hears a
        // subscription check of false, then a failure, and no success.
        Activity proxyActivity = Robolectric.buildActivity(BillingProxyActivity.class, proxy).setup().get();
        assertEquals("[subscribed false, failed]", events.toString());
        assertTrue(proxyActivity.isFinishing());
    }

    @Test
    public void signInThenBackupAndRestoreTheProfile() {
        // Only this test registers the store package as installed before launch.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        AndroidLauncher launcher = startWithStoreVersion(BuildConfig.VERSION_CODE);
        List<String> events = new ArrayList<>();
        CloudAuthManager cloud = game().cloudManager;
        cloud.setCloudListener(new CloudAuthManager.CloudListener() {
            public void onLoginSuccess(String user) { events.add("login " + user); }
            public void onLoginFailed(String error) { events.add("login failed"); }
            public void onDataFetched(String json) { events.add("fetched " + json); }
            public void onDataBackedUp() { events.add("backed up"); }
            public void onCloudError(String error) { events.add("error"); }
        });

        // Before sign-in the cloud read fails: an error, not an empty save.
        cloud.fetchDataFromCloud();
        cloud.startLoginFlow();
        Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        // An OK result carrying accountId parent-1 yields the login event for that user.
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("accountId", "parent-1"));
        cloud.backupDataToCloud("{\"stars\":50}");
        cloud.fetchDataFromCloud();
        // The restored JSON comes back exactly as it was backed up.
        assertEquals("[error, login parent-1, backed up, fetched {\"stars\":50}]", events.toString());
    }
}
