/*
 * Runs the sign-in screen: a login form and a registration form behind two tabs, plus a
 * reset-password dialog. Each submit handler checks its fields on the main thread and runs the
 * MemberApiService call on one background thread. It then posts the Result back through a
 * main-looper Handler, which updates buttons, shows toasts and may finish the screen. Registration
 * and the dialog share one countdown field that keeps their send-code buttons off for 60 seconds
 * after a code is sent. Text watchers on the password fields turn those buttons on only when the
 * passwords are long enough and match.
 */
package com.torvarex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.torvarex.util.FamilyManager
import com.torvarex.util.MemberApiService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    /**
     * One worker thread, so login, register, send-code and reset calls run one at a time in the
     * order they are submitted; a call started while another is running waits in the queue.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Results from the worker are posted here so that views and toasts are only touched on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var formLogin: View
    private lateinit var formRegister: View
    private lateinit var tabLogin: TextView
    private lateinit var tabRegister: TextView

    // 登录表单
    private lateinit var etLoginPhone: EditText
    private lateinit var etLoginPassword: EditText
    private lateinit var btnSubmitLogin: TextView
    private lateinit var btnForgotPassword: TextView
    private lateinit var btnLoginPwEye: TextView

    // 注册表单
    private lateinit var etRegPhone: EditText
    private lateinit var etRegPassword: EditText
    private lateinit var etRegConfirm: EditText
    private lateinit var etRegCode: EditText
    private lateinit var btnSendCode: TextView
    private lateinit var btnSubmitRegister: TextView
    private lateinit var btnRegPwEye: TextView
    private lateinit var btnRegConfirmEye: TextView
    private lateinit var tvRegPwHint: TextView

    /**
     * Set by switchTab to the tab that was last chosen.
     */
    private var isLoginTab = true
    /**
     * Seconds left before a new code may be requested; zero or less means no countdown is running.
     * The register form and the reset dialog both read and write this one field, so a countdown
     * started from either one keeps the other's send-code button off whenever that form's watcher
     * next runs.
     */
    private var countdown = 0
    /**
     * Drives the once-per-second countdown ticks on the main thread, kept apart from the handler
     * used for request results.
     */
    private val countdownHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = "登录"

        // Views are bound before listeners are set, because setupListeners dereferences the
        // lateinit fields.
        bindViews()
        setupListeners()

        // 预填充手机号
        val prefillPhone = intent.getStringExtra("prefill_phone")
        if (!prefillPhone.isNullOrEmpty()) {
            etLoginPhone.setText(prefillPhone)
        }
    }

    private fun bindViews() {
        tabLogin = findViewById(R.id.tab_login)
        tabRegister = findViewById(R.id.tab_register)
        formLogin = findViewById(R.id.form_login)
        formRegister = findViewById(R.id.form_register)

        // 登录
        etLoginPhone = findViewById(R.id.et_login_phone)
        etLoginPassword = findViewById(R.id.et_login_password)
        btnSubmitLogin = findViewById(R.id.btn_submit_login)
        btnForgotPassword = findViewById(R.id.btn_forgot_password)
        btnLoginPwEye = findViewById(R.id.btn_login_pw_eye)

        // 注册
        etRegPhone = findViewById(R.id.et_reg_phone)
        etRegPassword = findViewById(R.id.et_reg_password)
        etRegConfirm = findViewById(R.id.et_reg_confirm)
        etRegCode = findViewById(R.id.et_reg_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnSubmitRegister = findViewById(R.id.btn_submit_register)
        btnRegPwEye = findViewById(R.id.btn_reg_pw_eye)
        btnRegConfirmEye = findViewById(R.id.btn_reg_confirm_eye)
        tvRegPwHint = findViewById(R.id.tv_reg_pw_hint)

        // 注册默认禁用发送验证码
        btnSendCode.isEnabled = false
        btnSendCode.alpha = 0.6f
    }

    private fun setupListeners() {
        tabLogin.setOnClickListener { switchTab(true) }
        tabRegister.setOnClickListener { switchTab(false) }

        btnSubmitLogin.setOnClickListener { doLogin() }
        btnSubmitRegister.setOnClickListener { doRegister() }
        btnSendCode.setOnClickListener { doSendCode() }

        btnForgotPassword.setOnClickListener { showForgotPasswordDialog() }

        // 密码可视切换
        btnLoginPwEye.setOnClickListener { togglePasswordVisibility(etLoginPassword, btnLoginPwEye) }
        btnRegPwEye.setOnClickListener { togglePasswordVisibility(etRegPassword, btnRegPwEye) }
        btnRegConfirmEye.setOnClickListener { togglePasswordVisibility(etRegConfirm, btnRegConfirmEye) }

        // 实时校验注册表单
        val regTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkRegisterForm()
            }
        }
        etRegPassword.addTextChangedListener(regTextWatcher)
        etRegConfirm.addTextChangedListener(regTextWatcher)
    }

    /**
     * Shows the chosen form and hides the other with GONE. The chosen tab gets the primary
     * background and white text, and the other tab goes grey on a transparent background.
     */
    private fun switchTab(login: Boolean) {
        isLoginTab = login
        if (login) {
            tabLogin.setTextColor(0xFFFFFFFF.toInt())
            tabLogin.setBackgroundResource(R.drawable.bg_button_primary)
            tabRegister.setTextColor(0xFF666666.toInt())
            tabRegister.setBackgroundResource(android.R.color.transparent)
            formLogin.visibility = View.VISIBLE
            formRegister.visibility = View.GONE
        } else {
            tabRegister.setTextColor(0xFFFFFFFF.toInt())
            tabRegister.setBackgroundResource(R.drawable.bg_button_primary)
            tabLogin.setTextColor(0xFF666666.toInt())
            tabLogin.setBackgroundResource(android.R.color.transparent)
            formLogin.visibility = View.GONE
            formRegister.visibility = View.VISIBLE
        }
    }

    // ── 登录 ──

    private fun doLogin() {
        // Inputs are trimmed, so leading and trailing spaces never count toward the length checks.
        val phone = etLoginPhone.text.toString().trim()
        val password = etLoginPassword.text.toString().trim()

        // Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9. For example,
        // 13 followed by nine digits passes, while 12 followed by nine digits fails.
        if (phone.length != 11 || !Regex("^1[3-9]\\d{9}$").matches(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show()
            return
        }

        // Disables the button and shows the busy label until the result comes back, so the same
        // form can't be submitted twice at once.
        setLoading(true, btnSubmitLogin, "登录中...")
        executor.execute {
            // Runs on the worker thread; the returned Result is handed to the main thread just
            // below.
            val result = MemberApiService.login(phone, password, this)
            handler.post {
                setLoading(false, btnSubmitLogin, "登 录")
                // On success the screen always finishes. A bound member is sent on to
                // PremiumActivity, and anyone else returns RESULT_OK to the activity that started
                // this screen.
                result.onSuccess {
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    // 已绑定成员 → 打开 PremiumActivity
                    if (FamilyManager.isBoundMember(this)) {
                        startActivity(Intent(this, PremiumActivity::class.java))
                    } else {
                        // 未绑定 → 返回 RESULT_OK
                        setResult(RESULT_OK)
                    }
                    finish()
                }
                // On failure the form stays open with the button enabled again, and the error's
                // message is shown, or a generic text when the error has none.
                result.onFailure { e ->
                    Toast.makeText(this, e.message ?: "登录失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── 注册 ──

    private fun doRegister() {
        val phone = etRegPhone.text.toString().trim()
        val password = etRegPassword.text.toString().trim()
        val confirm = etRegConfirm.text.toString().trim()
        val code = etRegCode.text.toString().trim()

        // Checks run in order: phone, password length, password match, then a code of exactly six
        // characters. Only the first failure is reported.
        if (phone.length != 11 || !Regex("^1[3-9]\\d{9}$").matches(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show()
            return
        }
        if (password != confirm) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        if (code.length != 6) {
            Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        setLoading(true, btnSubmitRegister, "注册中...")
        executor.execute {
            // Uses the same success path as login: the screen finishes, and only a bound member is
            // taken on to PremiumActivity.
            val result = MemberApiService.register(phone, password, code, this)
            handler.post {
                setLoading(false, btnSubmitRegister, "注 册")
                result.onSuccess {
                    Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
                    // 已绑定成员 → 打开 PremiumActivity
                    if (FamilyManager.isBoundMember(this)) {
                        startActivity(Intent(this, PremiumActivity::class.java))
                    } else {
                        setResult(RESULT_OK)
                    }
                    finish()
                }
                result.onFailure { e ->
                    Toast.makeText(this, e.message ?: "注册失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── 发送验证码 ──

    private fun doSendCode() {
        val phone = etRegPhone.text.toString().trim()
        // Here the match check comes before the length check. So two equal five-character
        // passwords get the length message, while abcdef against abcdeg gets the mismatch message.
        if (phone.length != 11 || !Regex("^1[3-9]\\d{9}$").matches(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        val password = etRegPassword.text.toString().trim()
        val confirm = etRegConfirm.text.toString().trim()
        if (password != confirm) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show()
            return
        }

        // setLoading enables the button again when the call returns; on success, startCountdown
        // disables it at once.
        setLoading(true, btnSendCode, "发送中...")
        executor.execute {
            val result = MemberApiService.sendCode(phone)
            handler.post {
                setLoading(false, btnSendCode, "获取验证码")
                result.onSuccess {
                    Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                    startCountdown(btnSendCode)
                }
                result.onFailure { e ->
                    Toast.makeText(this, e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── 注册表单校验 ──

    private fun checkRegisterForm() {
        val password = etRegPassword.text.toString().trim()
        val confirm = etRegConfirm.text.toString().trim()

        val pwValid = password.length >= 6
        // Needs a non-empty password, so two empty fields do not count as matching.
        val pwMatch = password.isNotEmpty() && password == confirm

        // 密码过短或不一致时禁用发送验证码；倒计时期间保持禁用
        btnSendCode.isEnabled = pwValid && pwMatch && countdown <= 0
        btnSendCode.alpha = if (btnSendCode.isEnabled) 1.0f else 0.6f

        // 密码提示
        tvRegPwHint.visibility = View.VISIBLE
        // Only one hint shows at a time, and the length hint comes first. With abc typed, the
        // length hint shows even if the confirm field differs. The mismatch hint waits until the
        // confirm field has text, so a valid password typed alone hides the hint.
        if (!pwValid) {
            tvRegPwHint.text = "密码至少6位"
        } else if (confirm.isNotEmpty() && !pwMatch) {
            tvRegPwHint.text = "两次密码不一致"
        } else {
            tvRegPwHint.visibility = View.GONE
        }
    }

    // ── 工具 ──

    private fun togglePasswordVisibility(et: EditText, eye: TextView) {
        // Cursor positions are saved because assigning inputType can move the cursor. They are
        // clamped to 0 because an EditText reports -1 when it has no selection.
        val selectionStart = et.selectionStart
        val selectionEnd = et.selectionEnd
        // Counts as visible only when inputType is exactly text plus visible-password. Any other
        // value, such as one with extra flags from the layout, is treated as hidden, so the first
        // tap then shows the text.
        val isVisible = et.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        if (isVisible) {
            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            eye.text = "👁"
        } else {
            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            eye.text = "🙈"
        }
        et.setSelection(selectionStart.coerceAtLeast(0), selectionEnd.coerceAtLeast(0))
    }

    /**
     * Always writes normalText, which is the busy label when loading is true; a disabled button
     * fades to 0.7 alpha.
     */
    private fun setLoading(loading: Boolean, button: TextView, normalText: String) {
        button.isEnabled = !loading
        button.alpha = if (loading) 0.7f else 1.0f
        button.text = normalText
    }

    // ── 忘记密码弹窗 ──

    private fun showForgotPasswordDialog() {
        // Builds a fresh view each time the dialog opens, so its fields, watchers and listeners
        // last only as long as that dialog. The only built-in button is the negative one, which
        // just closes the dialog.
        val dialogView = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val etPhone = dialogView.findViewById<EditText>(R.id.et_fp_phone)
        val etCode = dialogView.findViewById<EditText>(R.id.et_fp_code)
        val etNewPassword = dialogView.findViewById<EditText>(R.id.et_fp_new_password)
        val etConfirm = dialogView.findViewById<EditText>(R.id.et_fp_confirm)
        val btnSendCode = dialogView.findViewById<TextView>(R.id.btn_fp_send_code)
        val btnSubmit = dialogView.findViewById<TextView>(R.id.btn_fp_submit)
        val btnNewEye = dialogView.findViewById<TextView>(R.id.btn_fp_new_eye)
        val btnConfirmEye = dialogView.findViewById<TextView>(R.id.btn_fp_confirm_eye)
        val tvHint = dialogView.findViewById<TextView>(R.id.tv_fp_pw_hint)

        val dialog = AlertDialog.Builder(this)
            .setTitle("重置密码")
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .create()

        // 密码可视切换
        btnNewEye.setOnClickListener { togglePasswordVisibility(etNewPassword, btnNewEye) }
        btnConfirmEye.setOnClickListener { togglePasswordVisibility(etConfirm, btnConfirmEye) }

        // 默认禁用
        btnSendCode.isEnabled = false
        // Starts off until the dialog's password watcher finds both passwords valid and matching.
        btnSendCode.alpha = 0.6f

        // 表单校验
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val pw = etNewPassword.text.toString().trim()
                val cf = etConfirm.text.toString().trim()
                val pwValid = pw.length >= 6
                val pwMatch = pw.isNotEmpty() && pw == cf
                // Mirrors checkRegisterForm for the dialog fields, with the same 6-character and
                // match rules and the same hint priority, and also stays off during the countdown.
                btnSendCode.isEnabled = pwValid && pwMatch && countdown <= 0
                btnSendCode.alpha = if (btnSendCode.isEnabled) 1.0f else 0.6f
                tvHint.visibility = View.VISIBLE
                if (!pwValid) tvHint.text = "密码至少6位"
                else if (cf.isNotEmpty() && !pwMatch) tvHint.text = "两次密码不一致"
                else tvHint.visibility = View.GONE
            }
        }
        etNewPassword.addTextChangedListener(textWatcher)
        etConfirm.addTextChangedListener(textWatcher)

        // 发送验证码
        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            if (phone.length != 11 || !Regex("^1[3-9]\\d{9}$").matches(phone)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Unlike setLoading, this leaves alpha unchanged and restores the label only on
            // failure; on success, startCountdown takes over the label and enabled state.
            btnSendCode.isEnabled = false
            btnSendCode.text = "发送中..."
            executor.execute {
                val result = MemberApiService.sendCode(phone)
                handler.post {
                    result.onSuccess {
                        Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                        startCountdown(btnSendCode)
                    }
                    result.onFailure { e ->
                        btnSendCode.isEnabled = true
                        btnSendCode.text = "获取验证码"
                        Toast.makeText(this, e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // 提交重置
        btnSubmit.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            val confirm = etConfirm.text.toString().trim()

            if (phone.length != 11 || !Regex("^1[3-9]\\d{9}$").matches(phone)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Reset only needs a non-empty code, while registration needs exactly six characters.
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The new password must be 6 to 32 characters after trimming, so 33 characters is
            // rejected here, although registration sets no upper limit.
            if (newPassword.length !in 6..32) {
                Toast.makeText(this, "密码需6-32位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPassword != confirm) {
                Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnSubmit.isEnabled = false
            btnSubmit.text = "提交中..."
            executor.execute {
                val result = MemberApiService.resetPassword(phone, code, newPassword)
                handler.post {
                    // The submit button is restored whatever the outcome.
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "重置密码"
                    result.onSuccess {
                        Toast.makeText(this, "密码重置成功，请登录", Toast.LENGTH_SHORT).show()
                        // Copies the phone into the login form so the user can sign in with the
                        // new password straight away.
                        etLoginPhone.setText(phone)
                        dialog.dismiss()
                    }
                    result.onFailure { e ->
                        Toast.makeText(this, e.message ?: "重置失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * Each tick shows the seconds left and then decrements. Starting at 60, the label goes 60s,
     * 59s and so on down to 1s, one second apart. The tick after 1s finds 0, restores the label
     * and turns the button back on, about 60 seconds after the start.
     */
    private fun startCountdown(btn: TextView) {
        countdown = 60
        btn.isEnabled = false
        btn.alpha = 0.6f
        val runnable = object : Runnable {
            override fun run() {
                if (countdown <= 0) {
                    btn.text = "获取验证码"
                    btn.isEnabled = true
                    btn.alpha = 1.0f
                    return
                }
                btn.text = "${countdown}s"
                countdown--
                countdownHandler.postDelayed(this, 1000)
            }
        }
        // The first tick runs as soon as the main queue reaches it; each later tick reposts itself
        // with a 1000 ms delay until countdown reaches 0.
        countdownHandler.post(runnable)
    }
}
