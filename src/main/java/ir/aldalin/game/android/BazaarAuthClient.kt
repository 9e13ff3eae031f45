/*
 * Implements sign-in and cloud save for the game through Bazaar's sign-in and storage APIs. Every
 * outcome goes to one listener held in the companion object. Login first tries the last signed-in
 * account and only launches the Bazaar sign-in screen when there is none; that screen's result
 * must then be passed back through handleLoginResult. Backups and fetches run asynchronously and
 * report through the same listener, so setCloudListener should come first.
 */
package ir.aldalin.game.android

import android.app.Activity
import android.content.Intent

import com.farsitel.bazaar.BazaarClientProxy
import com.farsitel.bazaar.core.BazaarSignIn
import com.farsitel.bazaar.core.model.BazaarSignInOptions
import com.farsitel.bazaar.core.model.SignInOption
import com.farsitel.bazaar.storage.BazaarStorage

import ir.aldalin.game.managers.CloudAuthManager

class BazaarAuthClient(private val activity: Activity) : IAuthClient {

    companion object {
        const val REQ_CODE_LOGIN = 1001
        /**
         * Shared by all instances; while it is null, every callback below is silently dropped.
         */
        var currentListener: CloudAuthManager.CloudListener? = null
    }

    override fun setCloudListener(listener: CloudAuthManager.CloudListener) {
        currentListener = listener
    }

    override fun startLoginFlow() {
        // Without Bazaar on the device, login fails at once and no account lookup is attempted.
        if (!BazaarClientProxy.isBazaarInstalledOnDevice(activity)) {
            currentListener?.onLoginFailed("کافه بازار نصب نیست. لاگین نادیده گرفته شد.")
            return
        }
        
        BazaarSignIn.getLastSignedInAccount(activity, null) { response ->
            val lastSignedInAccount = response?.data
            if (lastSignedInAccount != null) {
                currentListener?.onLoginSuccess(lastSignedInAccount.accountId)
            } else {
                val options = BazaarSignInOptions.Builder(SignInOption.DEFAULT_SIGN_IN).build()
                val signInIntent = BazaarSignIn.getClient(activity, options).signInIntent
                // The host activity must forward the result for REQ_CODE_LOGIN to
                // handleLoginResult, because nothing else completes this path.
                activity.startActivityForResult(signInIntent, REQ_CODE_LOGIN)
            }
        }
    }

    override fun handleLoginResult(intent: Intent?) {
        val account = BazaarSignIn.getSignedInAccountFromIntent(intent)
        if (account != null) {
            currentListener?.onLoginSuccess(account.accountId)
        } else {
            currentListener?.onLoginFailed("لاگین لغو شد یا دسترسی داده نشد.")
        }
    }

    override fun backupDataToCloud(jsonString: String) {
        val bytes = jsonString.toByteArray()
        // The limit is 10,240 bytes of UTF-8, not characters. For example, 4,000 Persian
        // characters at two bytes each give 8,000 bytes and pass.
        if (bytes.size > 10 * 1024) {
            currentListener?.onCloudError("حجم فایل سیو بیش از ۱۰ کیلوبایت است!")
            return
        }

        BazaarStorage.saveData(activity, null, bytes) { response ->
            if (response != null) {
                currentListener?.onDataBackedUp()
            } else {
                currentListener?.onCloudError("خطا در ذخیره اطلاعات در بازار")
            }
        }
    }

    override fun fetchDataFromCloud() {
        BazaarStorage.getSavedData(activity, null) { response ->
            val result = response?.data?.let { String(it) }
            // A failed read (no response) is an error; an empty stored payload is treated like no
            // payload, and both report null.
            if (response == null) {
                currentListener?.onCloudError("خطا در دریافت اطلاعات از بازار")
            } else if (!result.isNullOrEmpty()) {
                currentListener?.onDataFetched(result)
            } else {
                currentListener?.onDataFetched(null)
            }
        }
    }
}
