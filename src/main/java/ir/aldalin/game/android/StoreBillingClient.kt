/*
 * Adapts the game's BillingManager to Bazaar through Poolakey. Construction builds the payment
 * object and connects right away, and a successful connection triggers a status check for the
 * yearly product. The check searches subscribed products, then purchased products, and reports one
 * boolean to the shared listener. Purchases are handed to BillingProxyActivity through an intent,
 * and that activity reports to the same companion listener.
 */
package ir.aldalin.game.android

import android.app.Activity
import android.content.Intent

import ir.aldalin.game.managers.BillingManager
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck

/**
 * دروازه تجاری کافه‌بازار برای اتصال مستقیم به کتابخانه Poolakey.
 */
class StoreBillingClient(private val activity: Activity) : BillingManager {

    companion object {
        /**
         * Static so that BillingProxyActivity, which has no reference to this object, can report
         * to the listener set here.
         */
        var currentListener: BillingManager.BillingListener? = null
    }

    override fun getStoreName(): String = "bazaar"

    /**
     * Assigned in initBilling, which init runs, so it is set before any other method reads it.
     */
    private lateinit var payment: Payment
    private var paymentConnection: Connection? = null
    private val yearlySubId = "aldalin_sub_yearly"

    init {
        initBilling()
    }

    fun initBilling() {
        val base64Key = "YOUR_BAZAAR_RSA_PUBLIC_KEY"
        val securityCheck = SecurityCheck.Enable(base64Key)
        val config = PaymentConfiguration(securityCheck)
        payment = Payment(activity, config)
        
        connectToBazaar()
    }

    private fun connectToBazaar() {
        paymentConnection = payment.connect {
            connectionSucceed {
                checkSubscriptionStatusAsync()
            }
            connectionFailed {
                currentListener?.onSubscriptionStatusChecked(false)
            }
        }
    }

    override fun setBillingListener(listener: BillingManager.BillingListener) {
        currentListener = listener
        // A status check also runs on connection, but that one returns early when no listener is
        // set yet. Checking again here means whichever of the two happens last delivers the
        // status.
        checkSubscriptionStatusAsync()
    }

    override fun checkSubscriptionStatusAsync() {
        if (currentListener == null) return
        try {
            payment.getSubscribedProducts {
                querySucceed { subscribed ->
                    val hasYearly = subscribed.any { it.productId == yearlySubId }
                    if (hasYearly) {
                        currentListener?.onSubscriptionStatusChecked(true)
                    } else {
                        checkNormalPurchasedProducts()
                    }
                }
                queryFailed {
                    // A failed subscription query is not treated as final; the purchased list is
                    // tried next.
                    checkNormalPurchasedProducts()
                }
            }
        } catch (e: Exception) {
            currentListener?.onSubscriptionStatusChecked(false)
        }
    }

    private fun checkNormalPurchasedProducts() {
        payment.getPurchasedProducts {
            querySucceed { purchased ->
                val hasYearly = purchased.any { it.productId == yearlySubId }
                currentListener?.onSubscriptionStatusChecked(hasYearly)
            }
            queryFailed {
                currentListener?.onSubscriptionStatusChecked(false)
            }
        }
    }

    /**
     * شروع فرایند خرید از طریق BillingProxyActivity.
     */
    override fun purchaseProduct(productId: String, discountCode: String?) {
        // The intent is posted to the UI thread so callers on other threads can request a
        // purchase.
        activity.runOnUiThread {
            try {
                val intent = Intent(activity, BillingProxyActivity::class.java).apply {
                    putExtra("SKU", productId)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                currentListener?.onPurchaseFailed("خطا در باز کردن درگاه: ${e.message}")
            }
        }
    }

    fun launchPurchaseFlow(sku: String) {
        purchaseProduct(sku, null)
    }

    override fun dispose() {
        paymentConnection?.disconnect()
        // Clearing the shared listener also silences any result BillingProxyActivity still has
        // pending.
        currentListener = null
    }
}
