/*
 * Walks the user through three setup steps: device admin, overlay permission, then notification
 * permission. currentStep holds the position, and renderStep turns it into text, a tinted icon,
 * progress dots and, on step 1, a scrollable tutorial image. Settings screens give no result back,
 * so onResume re-checks the grant for steps 0 and 1 and advances when it finds it. The secondary
 * link skips steps 0 and 1 and finishes on step 2. Every finishing path goes through
 * finishOnboarding.
 */
package com.torvarex.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import com.torvarex.MainActivity
import com.torvarex.R
import com.torvarex.util.ScreenOffHelper

class OnboardingActivity : AppCompatActivity() {

    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View
    private lateinit var ivIcon: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvDescription: TextView
    private lateinit var btnAction: Button
    private lateinit var tvSecondary: TextView
    private lateinit var guideScroll: ScrollView
    private lateinit var ivGuide: ImageView
    private lateinit var tvGuideHint: TextView

    /**
     * 0 is device admin, 1 is overlay, 2 is notifications; it only grows by one from 0 or 1, so it
     * stays within 0..2.
     */
    private var currentStep = 0

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; onboarding finishes whether or not the permission was granted, with a
     * toast only on grant.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Toast.makeText(this, getString(R.string.onboarding_notification_granted), Toast.LENGTH_SHORT).show()
            }
            finishOnboarding()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        dot1 = findViewById(R.id.dot1)
        dot2 = findViewById(R.id.dot2)
        dot3 = findViewById(R.id.dot3)
        ivIcon = findViewById(R.id.ivIcon)
        tvTitle = findViewById(R.id.tvTitle)
        tvDescription = findViewById(R.id.tvDescription)
        btnAction = findViewById(R.id.btnAction)
        tvSecondary = findViewById(R.id.tvSecondary)
        guideScroll = findViewById(R.id.guideScroll)
        ivGuide = findViewById(R.id.ivGuide)
        tvGuideHint = findViewById(R.id.tvGuideHint)

        btnAction.setOnClickListener { onActionClicked() }
        tvSecondary.setOnClickListener { onSecondaryClicked() }

        // A recreated screen (rotation) keeps the step it was on.
        currentStep = savedInstanceState?.getInt("current_step") ?: 0
        renderStep(currentStep)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_step", currentStep)
    }

    override fun onResume() {
        super.onResume()
        // 权限设置页跳转无回调，用 onResume 检查：从设置页返回后自动推进
        when (currentStep) {
            0 -> {
                // Step 2 has no check here because its permission result arrives through the
                // launcher callback.
                if (ScreenOffHelper.isAdminActive(this)) {
                    // The when is evaluated once per resume, so a user who already holds both
                    // grants moves only from step 0 to step 1 here; step 1 is checked on the next
                    // resume.
                    currentStep++
                    renderStep(currentStep)
                    Toast.makeText(this, "设备管理员已激活", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                if (Settings.canDrawOverlays(this)) {
                    currentStep++
                    renderStep(currentStep)
                    Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Every branch must assign all six values before the shared view updates below; an unknown
     * step returns early and leaves the views as they were.
     */
    private fun renderStep(step: Int) {
        val title: String
        val description: String
        val actionText: String
        val secondaryText: String
        val iconText: String
        val iconBgColor: Int

        when (step) {
            0 -> {
                title = getString(R.string.onboarding_step1_title)
                description = getString(R.string.onboarding_step1_desc)
                actionText = getString(R.string.onboarding_step1_action)
                secondaryText = getString(R.string.onboarding_next)
                iconText = "\uD83D\uDD12"
                iconBgColor = 0xFF2196F3.toInt()
            }
            1 -> {
                title = getString(R.string.onboarding_step2_title)
                description = getString(R.string.onboarding_step2_desc)
                actionText = getString(R.string.onboarding_step2_action)
                secondaryText = getString(R.string.onboarding_next)
                iconText = "\uD83D\uDCDA"
                iconBgColor = 0xFF4CAF50.toInt()
            }
            2 -> {
                title = getString(R.string.onboarding_step3_title)
                description = getString(R.string.onboarding_step3_desc)
                actionText = getString(R.string.onboarding_step3_action)
                secondaryText = getString(R.string.onboarding_finish)
                iconText = "\uD83D\uDD14"
                iconBgColor = 0xFFFF9800.toInt()
            }
            else -> return
        }

        // Update dots
        dot1.setBackgroundResource(if (step == 0) R.drawable.shape_dot_active else R.drawable.shape_dot_inactive)
        dot2.setBackgroundResource(if (step == 1) R.drawable.shape_dot_active else R.drawable.shape_dot_inactive)
        dot3.setBackgroundResource(if (step == 2) R.drawable.shape_dot_active else R.drawable.shape_dot_inactive)

        // Set icon background color
        val iconBg = resources.getDrawable(R.drawable.shape_icon_bg, theme).mutate()
        val wrappedDrawable = DrawableCompat.wrap(iconBg)
        DrawableCompat.setTint(wrappedDrawable, iconBgColor)
        ivIcon.background = wrappedDrawable

        // Update content
        ivIcon.text = iconText
        tvTitle.text = title
        tvDescription.text = description
        btnAction.text = actionText
        tvSecondary.text = secondaryText

        // Step 2: 显示悬浮窗教程截图
        if (step == 1) {
            ivIcon.visibility = View.GONE
            tvGuideHint.visibility = View.VISIBLE
            guideScroll.visibility = View.VISIBLE
            // 按图片宽高比自适应容器宽度，height = width × 3689 / 1140
            val imgWidthPx = (resources.displayMetrics.widthPixels - dp(48)).coerceAtMost(dp(760))
            val imgHeightPx = (imgWidthPx * 3689f / 1140f).toInt()
            val layoutParams = ivGuide.layoutParams
            layoutParams.width = imgWidthPx
            layoutParams.height = imgHeightPx
            ivGuide.layoutParams = layoutParams
            // 每次进入第二步默认回到顶部
            ivGuide.post { guideScroll.scrollTo(0, 0) }
        } else {
            ivIcon.visibility = View.VISIBLE
            tvGuideHint.visibility = View.GONE
            guideScroll.visibility = View.GONE
        }
    }

    /**
     * Converts dp to pixels by the screen density, truncating toward zero.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun onActionClicked() {
        when (currentStep) {
            0 -> {
                // Activate Device Admin
                startActivity(ScreenOffHelper.requestAdmin(this))
            }
            1 -> {
                // Overlay permission — 跳转后由 onResume 自动检测并推进
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)))
            }
            2 -> {
                // Notification permission (Android 13+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The answer comes back through notificationPermissionLauncher, which then
                    // finishes onboarding.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Android 13 以下无需此权限，直接完成
                    finishOnboarding()
                }
            }
        }
    }

    /**
     * 第一步和第二步支持「跳过」，直接推进到下一步；最后一步为「完成」
     */
    private fun onSecondaryClicked() {
        when (currentStep) {
            0, 1 -> {
                currentStep++
                renderStep(currentStep)
            }
            // Completes without asking for the notification permission.
            2 -> finishOnboarding()
        }
    }

    /**
     * Reached from the permission callback, from the action button below Android 13, and from the
     * secondary link on step 2; the flag is stored before MainActivity is opened and this screen
     * is closed.
     */
    private fun finishOnboarding() {
        getSharedPreferences("timer_prefs", MODE_PRIVATE).edit()
            .putBoolean("onboarding_done", true)
            .apply()

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
