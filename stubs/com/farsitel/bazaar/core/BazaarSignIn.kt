/*
 * Stand-in for the store's sign-in SDK. The store's sign-in screen is not rebuilt: its result is
 * an intent that carries the chosen account id in the extra "accountId". The account it returns
 * is remembered on the device as the last signed-in one.
 */
package com.farsitel.bazaar.core

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import com.farsitel.bazaar.BazaarClientProxy
import com.farsitel.bazaar.core.model.BazaarResponse
import com.farsitel.bazaar.core.model.BazaarSignInAccount
import com.farsitel.bazaar.core.model.BazaarSignInOptions

class BazaarSignInClient(val signInIntent: Intent)

object BazaarSignIn {
    internal const val PREFS = "bazaar_stand_in"
    private const val ACCOUNT = "accountId"
    private var appContext: Context? = null

    fun getLastSignedInAccount(context: Context, owner: LifecycleOwner?, callback: (BazaarResponse<BazaarSignInAccount>?) -> Unit) {
        appContext = context.applicationContext
        callback(BazaarResponse(lastAccountId(context)?.let { BazaarSignInAccount(it) }))
    }

    fun getClient(context: Context, options: BazaarSignInOptions): BazaarSignInClient {
        appContext = context.applicationContext
        return BazaarSignInClient(Intent("com.farsitel.bazaar.SIGN_IN").setPackage(BazaarClientProxy.STORE_PACKAGE))
    }

    fun getSignedInAccountFromIntent(intent: Intent?): BazaarSignInAccount? {
        val id = intent?.getStringExtra(ACCOUNT) ?: return null
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(ACCOUNT, id)?.apply()
        return BazaarSignInAccount(id)
    }

    internal fun lastAccountId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACCOUNT, null)
}
