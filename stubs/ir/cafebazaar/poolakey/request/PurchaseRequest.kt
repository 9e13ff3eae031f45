/* Stand-in for the store's billing library (Poolakey): a purchase request. */
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String? = null)
