/*
 * Shows a fixed list of question categories as tappable rows: two literal labels followed by six
 * localized strings. Tapping a row sends that label back to the caller as the "question" extra
 * with RESULT_OK and closes the screen. The back button closes it without calling setResult, so
 * the caller gets the platform's default cancelled result. The lifecycle overrides only bracket
 * their super calls with NBS instrumentation calls.
 */
package com.jaltano.ui.index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils
import kotlinx.android.synthetic.main.activity_select_question.*
import one.big.R

class SelectQuestionActivity : BaseActivity() {

    private lateinit var questionList: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before any setup, and activityCreateEndIns closes it only after the rows
        // are built, so the measured span covers the whole creation.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_question)
        // The rows are built in this order, and each row's position among questionsLl's children
        // matches its index in this list.
        questionList = arrayListOf("KYC", "OTC",
            getString(R.string.account_customer_service_ga_verification),
            getString(R.string.str_deposit),
            getString(R.string.str_password),
            getString(R.string.str_withdraw),
            getString(R.string.account_customer_service_question),
            getString(R.string.account_customer_service_other)
        )
        backButton.setOnClickListener { onBackClicked(it) }
        backButton.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        showQuestions()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    // Adds one row per question; a click returns the chosen question to the caller
    private fun showQuestions() {
        // A single Intent is shared by every row. Each click overwrites the "question" extra
        // before finishing, so only the tapped label is returned.
        val data = Intent()
        questionList.forEachIndexed {index, question ->
            layoutInflater.inflate(R.layout.row_customer_question, questionsLl, true)
            // inflate with attachToRoot true returns the parent, not the row, so the new row is
            // fetched by index. This relies on questionsLl starting empty and on each inflate
            // adding exactly one child; for example, the third question must land at child 2.
            val itemView = questionsLl.getChildAt(index)
            val questionTv = itemView.findViewById<TextView>(R.id.questionTv)
            questionTv.text = question
            itemView.setOnClickListener {
                data.putExtra("question" , question)
                setResult(Activity.RESULT_OK , data)
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
