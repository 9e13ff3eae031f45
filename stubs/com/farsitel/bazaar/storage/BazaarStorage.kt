/*
 * Stand-in for the store's cloud storage SDK: the signed-in account's saved data is kept on the
 * device and given back. Without a signed-in account the answer is null, an error.
 */
package com.farsitel.bazaar.storage

import android.content.Context
import android.util.Base64
import androidx.lifecycle.LifecycleOwner
import com.farsitel.bazaar.core.BazaarSignIn
import com.farsitel.bazaar.core.model.BazaarResponse

object BazaarStorage {
    fun saveData(context: Context, owner: LifecycleOwner?, data: ByteArray, callback: (BazaarResponse<ByteArray>?) -> Unit) {
        val account = BazaarSignIn.lastAccountId(context) ?: return callback(null)
        context.getSharedPreferences(BazaarSignIn.PREFS, Context.MODE_PRIVATE).edit()
            .putString("data_$account", Base64.encodeToString(data, Base64.NO_WRAP)).apply()
        callback(BazaarResponse(data))
    }

    fun getSavedData(context: Context, owner: LifecycleOwner?, callback: (BazaarResponse<ByteArray>?) -> Unit) {
        val account = BazaarSignIn.lastAccountId(context) ?: return callback(null)
        val saved = context.getSharedPreferences(BazaarSignIn.PREFS, Context.MODE_PRIVATE).getString("data_$account", null)
        callback(BazaarResponse(saved?.let { Base64.decode(it, Base64.NO_WRAP) }))
    }
}
