package com.torvarex.service

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import com.torvarex.databinding.ActivityEmergencyAlertBinding
import com.torvarex.util.Logger

/**
 * 紧急告警页：显示原因，警报声与震动持续到用户点击解除；可一键拨打 110/119/120 或紧急联系人
 */
class EmergencyAlertActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmergencyAlertBinding
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmergencyAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val reason = intent.getStringExtra("reason") ?: "检测到异常"
        binding.alertMessage.text = reason
        Logger.logEvent("EmergencyAlert", "告警: $reason")

        val phone = getSharedPreferences("guard_state", Context.MODE_PRIVATE)
            .getString("emergency_phone", null)?.takeIf { it.isNotBlank() } ?: "110"
        binding.btnCallCustom.text = "📞 拨打紧急联系人 $phone"

        binding.btnCall110.setOnClickListener { dial("110") }
        binding.btnCall119.setOnClickListener { dial("119") }
        binding.btnCall120.setOnClickListener { dial("120") }
        binding.btnCallCustom.setOnClickListener { dial(phone) }
        binding.btnDismissAlert.setOnClickListener {
            stopAlarm()
            finish()
        }
        startAlarm()
    }

    override fun onDestroy() {
        stopAlarm()
        super.onDestroy()
    }

    private fun dial(number: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    private fun startAlarm() {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                isLooping = true
                play()
            }
        } catch (e: Exception) {
            Logger.e("EmergencyAlert", "警报声失败: ${e.message}")
        }
        vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.apply {
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
        }
    }

    private fun stopAlarm() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }
}
