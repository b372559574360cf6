/*
 * Shows a newly generated gift code as text and as a QR image, and lets the user redeem a typed
 * code. GiftCodeManager supplies the code and handles redemption, replying through a callback with
 * a success flag and a message.
 */
package com.torvarex

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torvarex.util.GiftCodeManager

class GiftQrActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_qr)
        title = "礼品码"

        val ivQr = findViewById<ImageView>(R.id.iv_qr_code)
        val tvCode = findViewById<TextView>(R.id.tv_gift_code)

        // A new code is generated every time onCreate runs.
        val code = GiftCodeManager.generateCode()
        tvCode.text = code

        // 生成二维码
        try {
            val writer = QRCodeWriter()
            // The matrix is read back for its size, so the bitmap matches it exactly.
            val bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, 512, 512)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha, which is enough for opaque black and white pixels.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set modules become black and all others white, one setPixel call per pixel
                    // on the main thread.
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            ivQr.setImageBitmap(bmp)
        } catch (e: Exception) {
            // If encoding fails, the image stays empty but the code text is still shown.
            Toast.makeText(this, "二维码生成失败", Toast.LENGTH_SHORT).show()
        }

        findViewById<android.view.View>(R.id.btn_redeem).setOnClickListener {
            val input = findViewById<EditText>(R.id.et_redeem_code)
            val codeToRedeem = input.text.toString().trim()
            if (codeToRedeem.isEmpty()) {
                Toast.makeText(this, "请输入礼品码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The callback shows the manager's message and closes the screen only on success.
            GiftCodeManager.redeem(this, codeToRedeem) { success, msg ->
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                if (success) finish()
            }
        }
    }
}
