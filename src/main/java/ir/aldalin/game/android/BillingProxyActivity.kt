/*
 * Runs a single Bazaar purchase. It reads the product id from the "SKU" extra, connects through
 * Poolakey, starts a subscription purchase and reports the outcome to StoreBillingClient's shared
 * listener. Each terminal callback ends with finish, so the activity lasts only one purchase
 * attempt. When the flow cannot begin and the error suggests the product is already owned, it
 * checks the subscribed list and then the purchased list before deciding between success and
 * failure. The connection is kept so that onDestroy can release it.
 */
package ir.aldalin.game.android

import android.os.Bundle

import androidx.activity.ComponentActivity

import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest

/**
 * اکتیویتی واسط برای بازکردن درگاه خرید کافه‌بازار.
 * این اکتیویتی پرداخت پولاکی را باز می‌کند و پس از اتمام خودش را می‌بندد.
 */
class BillingProxyActivity : ComponentActivity() {

    /**
     * Assigned from connect so that onDestroy can disconnect; it stays null if setup throws first.
     */
    private var paymentConnection: Connection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val sku = intent.getStringExtra("SKU")
            // With no product id there is nothing to buy, so the activity closes without telling
            // the listener.
            if (sku == null) {
                finish()
                return
            }

            val base64Key = "YOUR_BAZAAR_RSA_PUBLIC_KEY"
            val securityCheck = SecurityCheck.Enable(base64Key)
            val config = PaymentConfiguration(securityCheck)
            val payment = Payment(this, config)

            // The purchase request is issued inside connectionSucceed, so it only runs once a
            // connection exists.
            paymentConnection = payment.connect {
                connectionSucceed {
                    // Passing this activity's registry routes the payment screen's result to the
                    // callbacks below.
                    payment.subscribeProduct(
                        activityResultRegistry = activityResultRegistry,
                        request = PurchaseRequest(
                            productId = sku,
                            payload = "payload_secure_string"
                        )
                    ) {
                        // Nothing is reported here; the activity stays open until a terminal
                        // callback fires.
                        purchaseFlowBegan {
                        }
                        failedToBeginFlow { throwable ->
                            val msg = throwable.message ?: ""
                            // The error text is matched without regard to case against an English
                            // and a Persian marker. For example, a message containing "owned"
                            // leads to ownership verification instead of an immediate failure.
                            if (msg.contains("Owned", ignoreCase = true) || msg.contains("قبلا", ignoreCase = true)) {
                                // کاربر ممکن است این محصول را قبلاً خریده باشد. پس از تأیید در فهرست خریدها، خرید موفق در نظر گرفته می‌شود
                                verifyOwnedProduct(payment, sku, msg)
                            } else {
                                StoreBillingClient.currentListener?.onPurchaseFailed(msg)
                                finish() // صفحه را ببند
                            }
                        }
                        purchaseSucceed { purchased ->
                            StoreBillingClient.currentListener?.onPurchaseSucceeded(purchased.productId)
                            finish() // پرداخت موفق بود، دلیلی برای باز ماندن نیست
                        }
                        purchaseCanceled {
                            StoreBillingClient.currentListener?.onPurchaseFailed("پرداخت توسط شما لغو شد")
                            finish() // کاربر کنسل کرده، پنجره را ببند
                        }
                        purchaseFailed { throwable ->
                            StoreBillingClient.currentListener?.onPurchaseFailed(
                                throwable.message ?: "پرداخت ناموفق بود"
                            )
                            finish() // پرداخت ناموفق بود، پنجره را ببند
                        }
                    }
                }
                connectionFailed {
                    StoreBillingClient.currentListener?.onPurchaseFailed("اتصال به کافه‌بازار برقرار نشد.")
                    finish() // اتصالی به کافه‌بازار برقرار نشد، پنجره را ببند
                }
            }
        } catch (e: Exception) {
            // A setup exception ends the attempt the same way a payment failure does, so the
            // caller still gets a result.
            StoreBillingClient.currentListener?.onPurchaseFailed("خطای داخلی: ${e.message}")
            finish()
        }
    }

    /**
     * Checks the subscribed list first. A match counts as success, while a miss or a failed query
     * moves on to the purchased list.
     */
    private fun verifyOwnedProduct(payment: Payment, sku: String, failureMessage: String) {
        payment.getSubscribedProducts {
            querySucceed { subscribed ->
                if (subscribed.any { it.productId == sku }) {
                    StoreBillingClient.currentListener?.onPurchaseSucceeded(sku)
                    finish()
                } else {
                    verifyPurchasedProduct(payment, sku, failureMessage)
                }
            }
            queryFailed {
                verifyPurchasedProduct(payment, sku, failureMessage)
            }
        }
    }

    /**
     * Final verification step: it reports success only if the purchased list contains the SKU, and
     * otherwise passes on the original failure message. Every outcome here finishes the activity.
     */
    private fun verifyPurchasedProduct(payment: Payment, sku: String, failureMessage: String) {
        payment.getPurchasedProducts {
            querySucceed { purchased ->
                if (purchased.any { it.productId == sku }) {
                    StoreBillingClient.currentListener?.onPurchaseSucceeded(sku)
                } else {
                    StoreBillingClient.currentListener?.onPurchaseFailed(failureMessage)
                }
                finish()
            }
            queryFailed {
                StoreBillingClient.currentListener?.onPurchaseFailed(failureMessage)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including those caused by finish in the callbacks above.
        paymentConnection?.disconnect()
    }
}
