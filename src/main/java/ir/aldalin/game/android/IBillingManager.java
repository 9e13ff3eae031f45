/*
 * Billing contract: set up billing, start a purchase for a SKU, and release resources.
 */
package ir.aldalin.game.android;

public interface IBillingManager {
    void initBilling();
    void launchPurchaseFlow(String sku);
    void dispose();
}
