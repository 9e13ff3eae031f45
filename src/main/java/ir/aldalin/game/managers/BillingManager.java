/*
 * Abstracts the app-store billing backend: a caller registers a BillingListener, then starts a
 * purchase or a subscription check, and the results come back through the listener callbacks.
 */
package ir.aldalin.game.managers;

public interface BillingManager {

    // شناسه اشتراک سالانه
    String SKU_SUBSCRIPTION_YEARLY = "aldalin_sub_yearly";

    interface BillingListener {
        void onPurchaseSucceeded(String sku);
        void onPurchaseFailed(String message);
        void onSubscriptionStatusChecked(boolean isSubscribed);
    }

    void setBillingListener(BillingListener listener);

    // انجام خرید
    void purchaseProduct(String sku, String developerPayload);

    // بررسی اشتراک فعلی کاربر
    void checkSubscriptionStatusAsync();

    // نام فروشگاه
    String getStoreName();

    void dispose();
}
