/*
 * Stand-in for the store's billing library (Poolakey), which no registry here serves: only the
 * members this game calls. There is no store on this machine, so it always answers unpaid: the
 * connection succeeds, the owned lists are empty and a purchase fails. ownedProducts lets a test
 * alone mark a product as bought.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest

class PurchaseInfo(val productId: String)

class Connection {
    var connected = true
        private set

    fun disconnect() {
        connected = false
    }
}

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseQueryCallback {
    internal var succeed: (List<PurchaseInfo>) -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
    fun queryFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseCallback {
    internal var began: () -> Unit = {}
    internal var failedToBegin: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failedToBegin = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}

class Payment(private val context: Context, private val config: PaymentConfiguration) {
    companion object {
        /** Products the stand-in store counts as bought; empty unless a test adds one. */
        val ownedProducts: MutableSet<String> = mutableSetOf()
    }

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        ConnectionCallback().apply(callback).succeed()
        return Connection()
    }

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).succeed(ownedProducts.map { PurchaseInfo(it) })
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).succeed(ownedProducts.map { PurchaseInfo(it) })
    }

    fun subscribeProduct(activityResultRegistry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val calls = PurchaseCallback().apply(callback)
        calls.began()
        if (request.productId in ownedProducts) calls.succeed(PurchaseInfo(request.productId))
        else calls.failed(IllegalStateException("No store app on this device: purchase not paid"))
    }
}
