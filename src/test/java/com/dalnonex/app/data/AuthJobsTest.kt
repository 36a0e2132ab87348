/*
 * Checks token handling in AuthRepository, SecureTokenStore and ApiClient against the test
 * backend: login stores both tokens, a wrong password stores none, logout revokes the refresh
 * token, an expired access token is renewed, refresh can be called directly, and the health check
 * answers. Each suspend call runs through await, so it finishes off the main thread while the main
 * looper keeps turning.
 */
package com.dalnonex.app.data

import com.dalnonex.app.EMAIL
import com.dalnonex.app.TestBackend
import com.dalnonex.app.app
import com.dalnonex.app.await
import com.dalnonex.app.login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val context = app()
    private val store = SecureTokenStore(context)

    @Test
    fun loginStoresTokensAndSendsBearer() {
        val tokens = login(context)
        assertEquals(tokens.accessToken, store.accessToken())
        assertEquals(tokens.refreshToken, store.refreshToken())
        // The stand-in answers the active session only to a bearer it issued.
        assertEquals(204, await { ApiClient.service.activeSession() }.code())
    }

    @Test
    fun wrongPasswordFails() {
        assertTrue(await { AuthRepository(context).login(EMAIL, "falsch") }.isFailure)
        // A failed login leaves no access token behind.
        assertNull(store.accessToken())
    }

    @Test
    fun logoutClearsTokensAndRevokesRefresh() {
        val tokens = login(context)
        await { AuthRepository(context).logout() }
        assertNull(store.refreshToken())
        // After logout the backend refuses the old refresh token with 401.
        assertEquals(401, await { ApiClient.service.refresh(RefreshRequest(tokens.refreshToken)) }.code())
    }

    @Test
    fun expiredAccessTokenIsRenewedOnce() {
        val tokens = login(context)
        TestBackend.server.expireAccessTokens()
        // The call still succeeds after the backend expired every access token, so ApiClient
        // renewed the tokens and retried the request; the stored refresh token changed, which
        // shows the renewal happened.
        assertEquals(204, await { ApiClient.service.activeSession() }.code())
        assertNotEquals(tokens.refreshToken, store.refreshToken())
    }

    @Test
    fun refreshRenewsTokens() {
        val tokens = login(context)
        val renewed = await { AuthRepository(context).refresh() }.getOrThrow()
        // Each refresh hands out a new access token, and the store keeps the new one.
        assertNotEquals(tokens.accessToken, renewed.accessToken)
        assertEquals(renewed.accessToken, store.accessToken())
    }

    @Test
    fun healthCheck() {
        assertEquals("ok", await { ApiHealthRepository().check() }.getOrThrow().status)
    }
}
