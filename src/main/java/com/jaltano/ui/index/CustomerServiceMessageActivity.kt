/*
 * A customer-service form screen where the user enters an account ID and a contact, picks a
 * question type from SelectQuestionActivity, then submits to open a Zendesk messaging chat. The
 * submit button's enabled state is recomputed by updateSubmitState after every edit of either
 * input (through FormTextWatcher) and after a question is picked. On submit, the three labelled
 * values are joined into one chat message and this screen finishes. The lifecycle overrides wrap
 * their super calls with NBS tracing calls.
 */
package com.jaltano.ui.index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils

import one.big.R

import org.jetbrains.anko.textColor

import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.PreChatFormFieldStatus
import zendesk.messaging.MessagingActivity

class CustomerServiceMessageActivity : BaseActivity() {
    // 定义账号Cid和电话号码邮箱的变量
    private var accountText: String = ""
    /**
     * Set only in startChat, just before they are sent; they stay empty until submit.
     */
    private var contactText: String = ""
    private var questionText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends at activityCreateEndIns, so the trace
        // covers layout inflation and listener setup.
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service_message)

        findViewById<ImageView>(ViewIds.backIv).setOnClickListener(::closeActivity)
        findViewById<ImageView>(ViewIds.backIv).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))

        findViewById<RelativeLayout>(ViewIds.questionLayout).setOnClickListener(::openQuestionSelector)

        findViewById<TextView>(ViewIds.submitTv).setOnClickListener(::startChat)

        // Checks the form once before any typing, so the button's starting state matches the
        // initial contents.
        updateSubmitState(findViewById(ViewIds.phoneInputView), findViewById(ViewIds.accountInputView), findViewById(ViewIds.questionTv))
        // Each input gets its own watcher over the same three views, so editing either one re-runs
        // the same check.
        findViewById<EditText>(ViewIds.phoneInputView).addTextChangedListener(
            FormTextWatcher(
                findViewById(ViewIds.phoneInputView),
                findViewById(ViewIds.accountInputView),
                findViewById(ViewIds.questionTv)
            )
        )
        findViewById<EditText>(ViewIds.accountInputView).addTextChangedListener(
            FormTextWatcher(
                findViewById(ViewIds.phoneInputView),
                findViewById(ViewIds.accountInputView),
                findViewById(ViewIds.questionTv)
            )
        )
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeActivity(view: View) = finish()

    private fun openQuestionSelector(view: View) {
        val intent = Intent(this, SelectQuestionActivity::class.java)
        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(intent, 0)
    }

    private fun startChat(view: View) {
        // Each value is its label string, a full-width colon, then the field's current text.
        accountText = getString(R.string.account_customer_service_account_cid) + "："+findViewById<EditText>(ViewIds.accountInputView).text
        contactText = getString(R.string.account_customer_service_phone_email) + "："+findViewById<EditText>(ViewIds.phoneInputView).text
        questionText = getString(R.string.account_customer_service_question_type) + "："+findViewById<TextView>(ViewIds.questionTv).text

        // The pre-chat form is turned off and the name, email and phone fields are hidden, so the
        // user's details reach the agent only through the message sent below.
        MessagingActivity.builder()
            .withEngines(ChatEngine.engine())
            .withToolbarTitle(getString(R.string.account_online_customer_service))
            .withBotLabelString(getString(R.string.account_online_bigone_little_helper))
            .show(
                view.context, ChatConfiguration.builder()
                    .withPreChatFormEnabled(false)
                    .withNameFieldStatus(PreChatFormFieldStatus.HIDDEN)
                    .withEmailFieldStatus(PreChatFormFieldStatus.HIDDEN)
                    .withPhoneFieldStatus(PreChatFormFieldStatus.HIDDEN)
                    .withDepartmentFieldStatus(PreChatFormFieldStatus.REQUIRED)
                    .build()
            )
        // The three labelled lines go out as one message; if providers() or chatProvider() returns
        // null, the safe calls skip the send without an error.
        Chat.INSTANCE.providers()?.chatProvider()?.sendMessage("$accountText\n$contactText\n$questionText")

        // Closes the form, so leaving the chat does not return to it.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code leaves the question text and button state
        // unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Assumes an OK result always carries an Intent; a null data throws here.
            findViewById<TextView>(ViewIds.questionTv).text = data!!.getStringExtra("question")
            findViewById<TextView>(ViewIds.questionTv).textColor = AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
            // Re-checks the form because picking a question can be the last condition still
            // missing.
            updateSubmitState(findViewById(ViewIds.phoneInputView), findViewById(ViewIds.accountInputView), findViewById(ViewIds.questionTv))
        }
    }

    /**
     * Enabled only when contact and account both contain a non-whitespace character and the
     * question text differs from the placeholder, e.g. account "  " with contact "a@b" keeps it
     * disabled.
     */
    fun updateSubmitState(contact: EditText, account: EditText, question: TextView) {
        findViewById<TextView>(ViewIds.submitTv).isEnabled = !contact.text.toString().isBlank() &&
            !account.text.toString().isBlank() &&
            question.text.toString() != getString(R.string.account_customer_service_please_select_question_type)
    }

    /**
     * Inner, so it can call updateSubmitState on the enclosing activity.
     */
    private inner class FormTextWatcher(
        private val contactInput: EditText,
        private val accountInput: EditText,
        private val questionView: TextView
    ) : TextWatcher {
        /**
         * Runs after every change, so the button follows each keystroke and deletion.
         */
        override fun afterTextChanged(s: Editable?) =
            updateSubmitState(contactInput, accountInput, questionView)

        /**
         * Only the after-change callback is needed, so the other two do nothing.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        // Reports the start before super.onStart, and the matching stop report comes before
        // super.onStop.
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }
}
