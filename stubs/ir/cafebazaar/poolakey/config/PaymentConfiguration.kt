/* Stand-in for the store's billing library (Poolakey): its payment settings, as the game builds them. */
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)
