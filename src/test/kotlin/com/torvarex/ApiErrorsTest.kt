package com.torvarex

import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.server
import com.torvarex.util.FamilyManager
import com.torvarex.util.MemberApiService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Error paths of the two API clients: the server's error body, and a server that cannot be reached. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorsTest {

    /**
     * Turns a callback API into a return value: the callback stores the value and releases the
     * latch, and the test fails if that takes longer than 10 seconds.
     */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        block { value = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private fun unreachable(block: () -> Unit) {
        // Evaluating server first makes its initialisation run before the current properties are
        // saved and later restored.
        server
        val keys = listOf("torvarex.members.base", "torvarex.family.base")
        val saved = keys.map { System.getProperty(it) }
        // Port 1 on the loopback address serves as an endpoint nothing answers on, so every
        // request fails to connect.
        keys.forEach { System.setProperty(it, "http://127.0.0.1:1") }
        // The properties are restored in finally, so a failed assertion does not leave later calls
        // pointing at the dead port.
        try { block() } finally { keys.zip(saved).forEach { (k, v) -> System.setProperty(k, v) } }
    }

    @Test
    fun memberApiReportsTheServersErrorAndAnUnreachableServer() {
        server.passwords["13700000001"] = "rightpass"
        assertEquals("手机号或密码错误", MemberApiService.login("13700000001", "wrongpass", app).exceptionOrNull()?.message)
        assertFalse(MemberApiService.isLoggedIn(app))
        // an expired token is a 401 whose JSON body carries the message
        MemberApiService.saveLogin(app, "13700000001", "expired")
        assertEquals("未登录或登录已过期", MemberApiService.getMembership(app).exceptionOrNull()?.message)
        assertEquals("验证码错误或已过期", MemberApiService.resetPassword("13700000001", "000000", "another1").exceptionOrNull()?.message)
        unreachable {
            assertTrue(MemberApiService.sendCode("13700000001").exceptionOrNull() is java.io.IOException)
        }
    }

    @Test
    fun familyManagerReportsTheServersErrorAndAnUnreachableServer() {
        server
        // The first invite only sets up state. Its result is ignored, so that the second,
        // identical invite hits the duplicate rule.
        await<Boolean> { done -> FamilyManager.inviteMember("13700000002", "13700000003") { ok, _ -> done(ok) } }
        val again = await<Pair<Boolean, String>> { done -> FamilyManager.inviteMember("13700000002", "13700000003") { ok, err -> done(ok to err) } }
        assertEquals(false to "已邀请过该家人，等待对方接受", again)
        // A 3-digit phone number is rejected by the server's format check.
        val check = await<String> { done -> FamilyManager.checkInvite("123") { _, _, _, _, err -> done(err) } }
        assertEquals("手机号格式错误", check)
        val accept = await<String> { done -> FamilyManager.acceptInvite(app, "13700000009") { _, _, err, _ -> done(err) } }
        assertEquals("未找到邀请", accept)
        unreachable {
            // With no server reachable, the callbacks report false, an empty member list and an
            // error that begins with the network-failure prefix.
            val remove = await<Pair<Boolean, String>> { done -> FamilyManager.removeMember("13700000002", "13700000003") { ok, err -> done(ok to err) } }
            assertFalse(remove.first)
            assertTrue(remove.second, remove.second.startsWith("网络异常："))
            val list = await<Pair<Int, String>> { done -> FamilyManager.listMembers("13700000002") { members, err -> done(members.size to err) } }
            assertEquals(0, list.first)
            assertTrue(list.second.startsWith("网络异常："))
        }
    }
}
