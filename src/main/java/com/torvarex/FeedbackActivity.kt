/*
 * Collects a feedback type, a message and an optional contact from a form, checks them on the main
 * thread, then posts them as a URL-encoded form on an IO thread and reports the result with a
 * toast. onCreate wires the toolbar and then setupViews, which assigns every lateinit view field,
 * so submitFeedback only works after that. While the coroutine waits on submitFeedbackToServer,
 * the submit button is disabled and a progress view is shown; both are restored before the result
 * toast. A separate link opens a mail client, or shows a toast when none is available.
 */
package com.torvarex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 反馈Activity
 * 让用户可以通过表单提交反馈
 */
class FeedbackActivity : AppCompatActivity() {

    /**
     * The dropdown's error is set on this layout, while the content error is set on the edit text
     * itself.
     */
    private lateinit var tilFeedbackType: TextInputLayout
    private lateinit var actvFeedbackType: AutoCompleteTextView
    private lateinit var etContent: TextInputEditText
    private lateinit var etContact: TextInputEditText
    private lateinit var btnSubmit: com.google.android.material.button.MaterialButton
    private lateinit var progressBar: View

    /**
     * The four localized labels that back the dropdown adapter built below.
     */
    private lateinit var feedbackTypes: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        setupToolbar()
        setupViews()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.feedback_activity_title)
    }

    private fun setupViews() {
        tilFeedbackType = findViewById(R.id.til_feedback_type)
        actvFeedbackType = findViewById(R.id.actv_feedback_type)
        etContent = findViewById(R.id.et_content)
        etContact = findViewById(R.id.et_contact)
        btnSubmit = findViewById(R.id.btn_submit)
        progressBar = findViewById(R.id.progress_bar)

        // 设置反馈类型选项
        feedbackTypes = listOf(
            getString(R.string.feedback_type_feature),
            getString(R.string.feedback_type_bug),
            getString(R.string.feedback_type_experience),
            getString(R.string.feedback_type_other)
        )

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            feedbackTypes
        )
        actvFeedbackType.setAdapter(adapter)

        // 提交按钮
        btnSubmit.setOnClickListener {
            submitFeedback()
        }

        // 联系方式
        findViewById<TextView>(R.id.btn_contact_email).setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto URI targets email apps only, with the subject
                // prefilled.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = android.net.Uri.parse("mailto:feedback@mail.example")
                    putExtra(Intent.EXTRA_SUBJECT, "自动息屏用户反馈")
                }
                startActivity(intent)
            } catch (e: Exception) {
                // startActivity throws when no app handles the intent, so the address is shown in
                // a toast instead.
                android.widget.Toast.makeText(
                    this,
                    "请复制邮箱：feedback@mail.example",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun submitFeedback() {
        // The type is taken from the field's text, and the check below only requires it to be
        // non-empty, not to match an entry in feedbackTypes.
        val type = actvFeedbackType.text.toString().trim()
        val content = etContent.text.toString().trim()
        val contact = etContact.text.toString().trim()

        // 验证
        if (type.isEmpty()) {
            tilFeedbackType.error = getString(R.string.feedback_error_type)
            return
        }
        // Each error is cleared only once its check passes, so a corrected field loses its message
        // on the next tap.
        tilFeedbackType.error = null

        if (content.isEmpty()) {
            etContent.error = getString(R.string.feedback_error_content)
            return
        }
        // Length is counted after trimming, so "  hello  " becomes 5 characters and is rejected,
        // while ten CJK characters pass.
        if (content.length < 10) {
            etContent.error = getString(R.string.feedback_error_content_min)
            return
        }
        etContent.error = null

        // 提交反馈到服务器
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // lifecycleScope cancels the coroutine if the activity is destroyed, and the code after
        // the suspend call resumes on the main thread, where views may be touched.
        lifecycleScope.launch {
            val success = submitFeedbackToServer(type, content, contact)

            progressBar.visibility = View.GONE
            btnSubmit.isEnabled = true

            if (success) {
                android.widget.Toast.makeText(
                    this@FeedbackActivity,
                    getString(R.string.feedback_success),
                    android.widget.Toast.LENGTH_LONG
                ).show()
                // The activity closes only on success; on failure the form keeps its text so it
                // can be sent again.
                finish()
            } else {
                android.widget.Toast.makeText(
                    this@FeedbackActivity,
                    getString(R.string.feedback_fail),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * 提交反馈到服务器
     */
    private suspend fun submitFeedbackToServer(type: String, content: String, contact: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // The endpoint is read from a JVM system property, with a built-in default when
                // the property is unset.
                val url = java.net.URL(System.getProperty("torvarex.feedback.url", "https://api.example/api/feedback"))
                val connection = url.openConnection() as java.net.HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                    // Each value is percent-encoded so that & or = inside the text cannot split
                    // fields; an empty contact is still sent as an empty value.
                    val postData = "type=" + java.net.URLEncoder.encode(type, "UTF-8") +
                            "&content=" + java.net.URLEncoder.encode(content, "UTF-8") +
                            "&contact=" + java.net.URLEncoder.encode(contact, "UTF-8")

                    // After encoding the body is plain ASCII, so the writer's default charset does
                    // not change the bytes; use closes the output stream.
                    java.io.OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(postData)
                        writer.flush()
                    }

                    // Reading responseCode waits for the reply, and only exactly 200 counts as
                    // success, so 201 or 204 returns false.
                    connection.responseCode == 200
                } finally {
                    // disconnect runs whether the status read succeeds or throws.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, such as a bad URL or a network error, is printed and turned into
                // false, which shows the failure toast.
                e.printStackTrace()
                false
            }
        }
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow, enabled in setupToolbar, arrives as this id and closes the
            // activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
