/*
 * Tests the family screen: a caregiver invites a phone, an elder looks up and accepts the invite,
 * alert history is listed and members are removed, all against TestSupport's server. Network
 * answers arrive on background threads and are posted back to the main thread, so each check waits
 * with waitUntil for a toast or a visible text. Views are found by text or hint rather than by id:
 * field matches an EditText by its hint, and shows searches every text under the window for a
 * substring. Phones are listed masked, keeping the first three and last four digits.
 */
package com.torvarex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.latestToast
import com.torvarex.TestSupport.server
import com.torvarex.TestSupport.waitUntil
import com.torvarex.stubs.StandInServer
import com.torvarex.util.FamilyManager
import com.torvarex.util.MemberApiService
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FamilyTest {

    @After
    fun stopServices() = TestSupport.stopServices()

    private fun openFamily(): FamilyActivity {
        val main = TestSupport.launchMain()
        click(main, R.id.btn_family)
        return follow(FamilyActivity::class.java)
    }

    private fun root(a: FamilyActivity) = a.window.decorView

    /**
     * first() fails when no field has this hint, so a changed hint breaks the test here.
     */
    private fun field(a: FamilyActivity, hint: String): EditText = fields(root(a)).first { it.hint == hint }

    /**
     * Walks the view tree depth first, collecting every EditText in order.
     */
    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun press(a: FamilyActivity, text: String) {
        // Idling after the tap runs work already posted to the main thread; answers from the
        // server still need waitUntil.
        TestSupport.findByText(root(a), text)!!.performClick()
        TestSupport.idle()
    }

    private fun shows(a: FamilyActivity, text: String) = TestSupport.texts(root(a)).any { it.contains(text) }

    /**
     * Adds an already-accepted invite directly on the server, skipping the join flow.
     */
    private fun accepted(account: String, member: String) = server.invites.add(StandInServer.Invite(account, member, "accepted"))

    @Test
    fun caregiverInvitesAPhoneOnce() {
        TestSupport.loggedInAs("13500000001")
        val family = openFamily()
        press(family, "添加家人")
        // Pressing with an empty phone field only shows the prompt toast.
        assertEquals("请输入家人手机号", latestToast())
        field(family, "家人手机号").setText("13500000002")
        press(family, "添加家人")
        waitUntil { latestToast() == "邀请已发送，等待家人接受" }
        waitUntil { shows(family, "135****0002  ·  待接受") }
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard text starts with INVITE_MARKER and holds the invited phone, which is what
        // the elder's phone later recognises.
        assertTrue(clip.startsWith(FamilyActivity.INVITE_MARKER) && clip.contains("13500000002"))

        field(family, "家人手机号").setText("13500000002")
        press(family, "添加家人")
        // Inviting the same phone again is refused with its own toast.
        waitUntil { latestToast() == "已邀请过该家人，等待对方接受" }
    }

    @Test
    fun elderQueriesAndAcceptsTheInvite() {
        server.invites.add(StandInServer.Invite("13500000011", "13500000012"))
        val family = openFamily()
        field(family, "手机号").setText("13500000012")
        val join = TestSupport.findByText(root(family), "查询邀请")!!
        join.performClick()
        assertFalse(join.isEnabled)   // until the answer is posted back to the main thread
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { FamilyManager.isBoundMember(app) }
        waitUntil { latestToast()?.startsWith("🎉 绑定成功！已加入 135****0011") == true }
        assertEquals("13500000012", MemberApiService.getPhone(app))
        // The server's token table maps the stored token to the elder's phone, so the elder is now
        // logged in as that member.
        assertTrue(server.tokens[MemberApiService.getToken(app)] == "13500000012")
        // Accepting starts the guard service with the elder type.
        assertEquals("elder", shadowOf(app).nextStartedService!!.getStringExtra("extra_guard_type"))
        assertTrue(shows(family, "已加入 135****0011 的家庭守护"))
        var status = ""
        FamilyManager.listMembers("13500000011") { members, _ -> status = members.single().optString("status") }
        waitUntil { status == "accepted" }
    }

    @Test
    fun aPhoneWithoutInviteIsNotFoundAndAnAcceptedOneIsSentToLogin() {
        accepted("13500000021", "13500000022")
        val family = openFamily()
        field(family, "手机号").setText("13500000029")
        press(family, "查询邀请")
        // A phone with no invite only shows the not-found toast.
        waitUntil { latestToast() == "未找到邀请，请确认手机号或让家人重新添加" }

        field(family, "手机号").setText("13500000022")
        press(family, "查询邀请")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // A phone whose invite was already accepted is sent to LoginActivity with the phone filled
        // in.
        val login = follow(LoginActivity::class.java)
        assertEquals("13500000022", login.findViewById<EditText>(R.id.et_login_phone).text.toString())
    }

    @Test
    fun historyShowsTheNewestFewAndExpands() {
        TestSupport.loggedInAs("13500000031")
        accepted("13500000031", "13500000032")
        val events = server.events.getOrPut("13500000032") { CopyOnWriteArrayList() }
        (1..5).forEach { events.add(JSONObject().put("timestamp", 1_700_000_000L + it * 3600).put("reason", "碰撞$it")) }
        val family = openFamily()
        // Only the newest few show at first, so event 5 is listed and event 1 is not until the
        // list is expanded.
        waitUntil { shows(family, "查看全部（5条）") }
        assertTrue(shows(family, "碰撞5"))
        assertFalse(shows(family, "碰撞1"))
        press(family, "查看全部（5条）")
        assertTrue(shows(family, "碰撞1"))
        press(family, "收起")
        assertFalse(shows(family, "碰撞1"))
        // The member summary marks a recent alert once its own answer arrives.
        waitUntil { shows(family, "🔴 最近告警") }
    }

    @Test
    fun caregiverRemovesAMember() {
        TestSupport.loggedInAs("13500000041")
        accepted("13500000041", "13500000042")
        val family = openFamily()
        waitUntil { shows(family, "135****0042  ·  已守护") }
        press(family, "删除")
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "已删除成员" }
        waitUntil { shows(family, "还没有添加家人") }
        // Deleting removes the invite on the server too.
        assertTrue(server.invites.none { it.memberPhone == "13500000042" })
    }

    @Test
    fun boundElderSyncs() {
        accepted("13500000051", "13500000052")
        // The local bind is restored first; syncing then confirms it against the server and logs
        // the elder in.
        FamilyManager.restoreLocalBind(app, "13500000052", "13500000051")
        val family = openFamily()
        press(family, "同步守护关系")
        waitUntil { latestToast()?.startsWith("🎉 绑定成功！") == true }
        assertEquals("13500000052", MemberApiService.getPhone(app))
    }

    @Test
    fun aCopiedInviteOpensTheJoinFieldOnTheElderPhone() {
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("invite", "${FamilyActivity.INVITE_MARKER} 邀请你（13500000062）加入家人守护"))
        TestSupport.launchMain()
        val family = follow(FamilyActivity::class.java)
        assertEquals("13500000062", field(family, "手机号").text.toString())
        // The marker is cleared from the clipboard after use, so the same invite does not reopen
        // the family screen.
        assertFalse(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains(FamilyActivity.INVITE_MARKER))
    }
}
