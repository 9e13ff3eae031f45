/* Stand-in for the store's sign-in SDK: its option, account and response types. */
package com.farsitel.bazaar.core.model

enum class SignInOption { DEFAULT_SIGN_IN }

class BazaarSignInOptions private constructor(val option: SignInOption) {
    class Builder(private val option: SignInOption) {
        fun build() = BazaarSignInOptions(option)
    }
}

class BazaarSignInAccount(val accountId: String)

class BazaarResponse<T>(val data: T?)
