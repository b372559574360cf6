package com.torvarex

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.latestToast
import com.torvarex.TestSupport.server
import com.torvarex.TestSupport.setText
import com.torvarex.TestSupport.waitUntil
import com.torvarex.util.MemberApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Login is reached the way a user reaches it, from the settings screen's login button, and the
     * LoginActivity that starts is returned.
     */
    private fun openLogin(): LoginActivity {
        val settings = TestSupport.openSettings()
        click(settings, R.id.btn_login)
        return follow(LoginActivity::class.java)
    }

    private fun submitAndWaitToast(activity: Activity, id: Int, toast: String) {
        click(activity, id)
        // Waiting for the newest toast lets the background request finish, and its exact text
        // shows which branch ran.
        waitUntil { latestToast() == toast }
    }

    @Test
    fun loginWithTheServerAccountAndItsFieldRules() {
        server.passwords["13900000001"] = "goodpass"
        val login = openLogin()
        // The rules are hit in order: a short phone is refused before the password is looked at,
        // then a 3-character password fails the 6-character minimum, and then the server rejects a
        // wrong password.
        setText(login, R.id.et_login_phone, "12345")
        submitAndWaitToast(login, R.id.btn_submit_login, "请输入正确的手机号")
        setText(login, R.id.et_login_phone, "13900000001")
        setText(login, R.id.et_login_password, "123")
        submitAndWaitToast(login, R.id.btn_submit_login, "密码至少6位")
        setText(login, R.id.et_login_password, "wrongpass")
        submitAndWaitToast(login, R.id.btn_submit_login, "手机号或密码错误")
        setText(login, R.id.et_login_password, "goodpass")
        submitAndWaitToast(login, R.id.btn_submit_login, "登录成功")
        assertTrue(login.isFinishing)
        assertTrue(MemberApiService.isLoggedIn(app))
        assertEquals("13900000001", MemberApiService.getPhone(app))
    }

    @Test
    fun registerWithTheSmsCode() {
        val login = openLogin()
        click(login, R.id.tab_register)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.form_register).visibility)
        setText(login, R.id.et_reg_phone, "13900000002")
        setText(login, R.id.et_reg_password, "newpass1")
        // A mismatched confirmation shows an inline hint and keeps the send-code button disabled
        // before any request is made.
        setText(login, R.id.et_reg_confirm, "newpass2")
        assertEquals("两次密码不一致", login.findViewById<TextView>(R.id.tv_reg_pw_hint).text)
        assertFalse(login.findViewById<View>(R.id.btn_send_code).isEnabled)
        setText(login, R.id.et_reg_confirm, "newpass1")
        submitAndWaitToast(login, R.id.btn_send_code, "验证码已发送")
        setText(login, R.id.et_reg_confirm, "newpass1")   // an edit during the 60 s countdown
        // The validation that runs after the edit must not re-enable the button while the
        // countdown runs.
        assertFalse(login.findViewById<View>(R.id.btn_send_code).isEnabled)
        // The code the server generated is read back from its record, so the test never has to
        // guess it.
        val code = server.smsCodes["13900000002"]!!
        // A 3-digit code is refused locally by the 6-digit rule.
        setText(login, R.id.et_reg_code, "123")
        submitAndWaitToast(login, R.id.btn_submit_register, "请输入6位验证码")
        setText(login, R.id.et_reg_code, code)
        submitAndWaitToast(login, R.id.btn_submit_register, "注册成功")
        assertTrue(login.isFinishing)
        assertEquals("newpass1", server.passwords["13900000002"])
        assertTrue(MemberApiService.isLoggedIn(app))
    }

    @Test
    fun forgotPasswordSendsACodeAndResets() {
        server.passwords["13900000003"] = "oldpass1"
        val login = openLogin()
        click(login, R.id.btn_forgot_password)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_fp_phone).setText("13900000003")
        dialog.findViewById<EditText>(R.id.et_fp_new_password).setText("resetpw1")
        dialog.findViewById<EditText>(R.id.et_fp_confirm).setText("resetpw1")
        dialog.findViewById<View>(R.id.btn_fp_send_code).performClick()
        waitUntil { latestToast() == "验证码已发送" }
        // As in registration, a field edit after sending must leave the dialog's send button
        // disabled.
        dialog.findViewById<EditText>(R.id.et_fp_confirm).setText("resetpw1")
        assertFalse(dialog.findViewById<View>(R.id.btn_fp_send_code).isEnabled)
        dialog.findViewById<EditText>(R.id.et_fp_code).setText(server.smsCodes["13900000003"])
        dialog.findViewById<View>(R.id.btn_fp_submit).performClick()
        waitUntil { latestToast() == "密码重置成功，请登录" }
        assertEquals("resetpw1", server.passwords["13900000003"])
        // A successful reset copies the phone number into the login form and closes the dialog.
        assertEquals("13900000003", login.findViewById<EditText>(R.id.et_login_phone).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun changePasswordRefusesAWrongOldPassword() {
        TestSupport.loggedInAs("13900000004", "oldpass1")
        val settings = TestSupport.openSettings()
        click(settings, R.id.btn_change_password)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_cp_old_password).setText("nottheone")
        dialog.findViewById<EditText>(R.id.et_cp_new_password).setText("newpass9")
        dialog.findViewById<EditText>(R.id.et_cp_confirm).setText("newpass9")
        dialog.findViewById<View>(R.id.btn_cp_submit).performClick()
        waitUntil { latestToast() == "旧密码错误" }
        // A wrong old password keeps the dialog open for another try; only a successful change
        // closes it.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.et_cp_old_password).setText("oldpass1")
        dialog.findViewById<View>(R.id.btn_cp_submit).performClick()
        waitUntil { latestToast() == "密码修改成功" }
        assertEquals("newpass9", server.passwords["13900000004"])
        assertFalse(dialog.isShowing)
    }

    @Test
    fun accountSectionShowsTheUnpaidBadgeRenamesAndLogsOut() {
        TestSupport.loggedInAs("13900000005")
        val settings = TestSupport.openSettings()
        // The nickname defaults to the phone number with digits 4 to 7 masked.
        assertEquals("139****0005", settings.findViewById<TextView>(R.id.tv_nickname).text)
        // The badge is filled by an asynchronous membership fetch, which is why the test waits for
        // it.
        waitUntil { settings.findViewById<TextView>(R.id.tv_member_badge).text == "免费用户" }

        click(settings, R.id.btn_edit_nickname)
        val et = TestSupport.findEditText(ShadowDialog.getLatestDialog().window!!.decorView)
        et.setText("老王")
        // The rename dialog's field is found by its type, and the positive button applies the new
        // nickname at once.
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("老王", settings.findViewById<TextView>(R.id.tv_nickname).text)

        click(settings, R.id.btn_logout)
        // Logout needs no wait: its toast, the stored state and the logged-out layout are all
        // checked right after the click.
        assertEquals("已退出登录", latestToast())
        assertFalse(MemberApiService.isLoggedIn(app))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_not_logged_in).visibility)
    }

    @Test
    fun feedbackSubmitsAndShowsItsErrors() {
        val main = TestSupport.launchMain()
        click(main, R.id.btn_feedback)
        val feedback = follow(FeedbackActivity::class.java)
        click(feedback, R.id.btn_submit)
        // An empty type is reported on the layout, while content that is too short is reported on
        // the field itself.
        assertEquals("请选择反馈类型", feedback.findViewById<TextInputLayout>(R.id.til_feedback_type).error)
        feedback.findViewById<AutoCompleteTextView>(R.id.actv_feedback_type).setText("问题反馈", false)
        feedback.findViewById<TextInputEditText>(R.id.et_content).setText("太短了")
        click(feedback, R.id.btn_submit)
        assertEquals("反馈内容至少10个字", feedback.findViewById<TextInputEditText>(R.id.et_content).error)

        feedback.findViewById<TextInputEditText>(R.id.et_content).setText("倒计时结束后屏幕没有关闭，请看一下")
        // The feedback URL comes from a system property. Pointing it at a missing path forces the
        // failure toast, and the finally block restores it so the retry below succeeds.
        val url = System.getProperty("torvarex.feedback.url")
        System.setProperty("torvarex.feedback.url", server.baseUrl + "/api/missing")
        try {
            click(feedback, R.id.btn_submit)
            waitUntil { latestToast() == "提交失败，请稍后重试" }
        } finally {
            System.setProperty("torvarex.feedback.url", url)
        }
        // After a failure the screen stays open with its input, and the same submit then goes
        // through.
        assertFalse(feedback.isFinishing)
        click(feedback, R.id.btn_submit)
        waitUntil { feedback.isFinishing }
        assertEquals("提交成功，感谢您的反馈", latestToast())
        // The server's last stored feedback entry carries the type that was chosen.
        assertEquals("问题反馈", server.feedback.last()["type"])
    }
}
