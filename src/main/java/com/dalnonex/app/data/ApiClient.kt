/*
 * Creates one lazily built Retrofit service whose requests carry the current bearer token, and
 * renews that token when the server sends an authentication challenge. Call initialize first,
 * because the authenticator needs its context to reach the token store.
 */
package com.dalnonex.app.data

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // The system property dalnonex.api.baseUrl points the app at another backend, such as the stand-in.
    private val BASE_URL = System.getProperty("dalnonex.api.baseUrl", "https://api.backend.example/v1/")

    /**
     * Volatile so that OkHttp threads running the authenticator see a context set on another
     * thread.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var bearerToken: String? = null

    fun setBearerToken(token: String?) {
        // Blank tokens become null, so "  " sends no Authorization header instead of an empty
        // "Bearer ".
        bearerToken = token?.trim()?.takeIf(String::isNotEmpty)
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        val tokenStore = SecureTokenStore(context)
        setBearerToken(tokenStore.accessToken() ?: tokenStore.read())
    }

    val service: DalnoNexApi by lazy {
        // Refresh calls use a client with no interceptor or authenticator, so a failed refresh
        // cannot trigger another refresh.
        val basicClient = OkHttpClient.Builder().build()
        val refreshApi = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(basicClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DalnoNexApi::class.java)

        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .apply {
                    // The token is read on each request, so setBearerToken takes effect on the
                    // next call without rebuilding the client.
                    bearerToken?.let { token -> header("Authorization", "Bearer $token") }
                }
                .build()
            chain.proceed(request)
        }

        val tokenAuthenticator = Authenticator { _, response ->
            // Only one refresh attempt per request chain
            if (responseCount(response) >= 2) return@Authenticator null
            // If initialize never ran, no refresh is attempted and the challenged response is
            // returned.
            val context = appContext ?: return@Authenticator null
            val store = SecureTokenStore(context)
            val refreshToken = store.refreshToken() ?: return@Authenticator null
            val refreshed = runCatching {
                // runBlocking holds the OkHttp thread until refresh returns, and any exception
                // becomes null.
                runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
            }.getOrNull()
            val tokens = refreshed?.takeIf { it.isSuccessful }?.body() ?: return@Authenticator null
            store.saveTokens(tokens)
            setBearerToken(tokens.accessToken)
            // The retry rebuilds the failed request with the new token in the header.
            response.request.newBuilder()
                .header("Authorization", "Bearer ${tokens.accessToken}")
                .build()
        }

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(authInterceptor)
                    .authenticator(tokenAuthenticator)
                    .build(),
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DalnoNexApi::class.java)
    }

    private fun responseCount(response: Response): Int {
        // The count starts at 1 for this response and adds one for each earlier response in the
        // chain. A 401 followed by a retried 401 gives 2.
        var result = 1
        var prior = response.priorResponse
        while (prior != null) {
            result++
            prior = prior.priorResponse
        }
        return result
    }
}
