package io.parking.core.data.auth

import android.content.SharedPreferences
import io.parking.core.data.Resource
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the access token of the signed-in user and puts it on every request as a bearer token.
 */
class TokenClient(private val preferences: SharedPreferences) : Interceptor {

    private val tokens = BehaviorProcessor.createDefault(preferences.getString(KEY_TOKEN, "") ?: "")

    var token: String
        get() = tokens.value ?: ""
        set(value) {
            preferences.edit().putString(KEY_TOKEN, value).apply()
            tokens.onNext(value)
        }

    /** The stored token ("" when signed out), now and on each change. */
    fun tokens(): Flowable<String> = tokens

    /** The token the app starts with: the one kept from the last session, if any. */
    fun requestInitial(): Flowable<Resource<String>> = Flowable.fromCallable { Resource.success(token) }

    override fun intercept(chain: Interceptor.Chain): Response {
        val current = token
        val request = if (current.isEmpty()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $current").build()
        return chain.proceed(request)
    }

    companion object {
        private const val KEY_TOKEN = "access_token"
    }
}
