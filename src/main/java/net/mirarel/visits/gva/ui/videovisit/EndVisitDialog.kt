/*
 * A dialog fragment shown when a visit ends that collects a star rating and optional written
 * feedback. When the room-ended info has billing, it also shows call time, cost per minute and
 * amount charged. Each resume wires the listeners, fills in billing and posts a 30 second
 * auto-close that dismisses the dialog and calls autoCloseListener. Pausing, tapping the feedback
 * prompt or changing the rating cancels that auto-close. The close button or the keyboard's done
 * action dismisses the dialog and passes a Feedback to endVisitListener, so the host sets info and
 * the listeners before the dialog resumes.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RatingBar
import android.widget.TextView

import java.text.NumberFormat

import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.data.Feedback
import net.mirarel.visits.gva.ui.BaseDialogFragment
import net.mirarel.visits.gva.ui.isRunOnHandset
import net.mirarel.visits.gva.ws.msg.WsMessage
import net.mirarel.visits.gva.ws.msg.hasBilling

import timber.log.Timber

class EndVisitDialog : BaseDialogFragment() {

    companion object {
        fun newInstance(): EndVisitDialog {
            return EndVisitDialog()
        }

        const val TAG = "EndVisitDialog"
    }

    var endVisitListener: ((Feedback) -> Unit)? = null
    /**
     * Read in buildUI on every resume; when it is null or has no billing, the billing grid is not
     * made visible here.
     */
    var info: WsMessage.RoomEnded? = null
    /**
     * Formats with locale grouping and at most two fraction digits, so 3.456 becomes "3.46" and
     * 1.5 stays "1.5".
     */
    private val moneyNumberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 2
    }
    var autoCloseListener: (() -> Unit)? = null

    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private val autoCloseHandler = Handler()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_end_visit, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to the full screen width while its height follows the content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so listeners are set again and the 30 second auto-close, removed at
        // pause, is posted again.
        buildUI()
    }

    override fun onPause() {
        super.onPause()
        // The auto-close cannot dismiss a paused screen; onResume posts it again.
        cancelAutoClose()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Tablets keep the line setting from the layout; only handsets switch the feedback field
        // between one line in landscape and a resource-defined line count in portrait.
        if (!isRunOnHandset)
            return

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireView().findViewById<EditText>(R.id.editTextFeedback).isSingleLine = true
        }
        else {
            requireView().findViewById<EditText>(R.id.editTextFeedback).isSingleLine = false
            requireView().findViewById<EditText>(R.id.editTextFeedback).setLines(this.resources.getInteger(R.integer.end_visit_modal_edit_lines))
        }
    }


    private fun buildUI() {
        // Tapping the prompt swaps it for the edit field and stops the auto-close, so the dialog
        // does not close while the user is writing.
        requireView().findViewById<TextView>(R.id.textViewFeedback).setOnClickListener {
            requireView().findViewById<TextView>(R.id.textViewFeedback).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.editTextFeedback).visibility = View.VISIBLE

            cancelAutoClose()
        }
        requireView().findViewById<RatingBar>(R.id.ratingBarStarts).setOnRatingBarChangeListener { _, _, _ ->
            cancelAutoClose()
        }

        requireView().findViewById<Button>(R.id.buttonCallEndClose).setOnClickListener { closeWithFeedback() }
        requireView().findViewById<EditText>(R.id.editTextFeedback)
            .setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeWithFeedback()
                }
                // Returns false so the editor action is not reported as consumed.
                false
            })

        info?.apply {
            if (hasBilling()) {
                // Both amounts arrive in cents; a billed message without a rate throws, while a
                // missing charge counts as 0. For example, a rate of 150 shows as "1.5" and a
                // charge of 1234 shows as "12.34".
                val centsRate: Float = endBilling?.rate?.toFloat() ?: throw NullPointerException()
                val amountValue: Float = (endBilling?.amountCharged?: 0).toFloat() / 100f
                val gridLayoutBilling = requireView().findViewById<GridLayout>(R.id.gridLayoutBilling)
                gridLayoutBilling.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textView_call_time).text = getString(R.string.call_time_value, totalMinutes)
                requireView().findViewById<TextView>(R.id.textView_cost_per_minute).text = getString(
                    R.string.video_visit_cost_placeholder_per_minute, moneyNumberFormat.format(centsRate / 100f))
                requireView().findViewById<TextView>(R.id.textView_billing).text = getString(
                    R.string.amount_charged_placeholder, moneyNumberFormat.format(amountValue))
            }
        }

        // Fires after 30 * 1000 ms, which is 30 seconds, and only when the dialog is visible;
        // autoCloseListener is called only on this path and never when the user closes the dialog.
        autoCloseHandler.postDelayed({
                                if (isVisible) {
                                    dismiss()
                                    autoCloseListener?.invoke()
                                }
                             }, 30 * 1000)
    }

    private fun closeWithFeedback() {
        dismiss()
        // The rating is truncated to whole stars, so 3.5 becomes 3; the message may be empty.
        val stars = requireView().findViewById<RatingBar>(R.id.ratingBarStarts).rating.toInt()
        val msg = requireView().findViewById<EditText>(R.id.editTextFeedback).text.toString()

        endVisitListener?.invoke(Feedback(stars, msg))
    }

    private fun cancelAutoClose(){
        // The null token removes every pending callback on this handler, which here means the
        // posted auto-close.
        autoCloseHandler.removeCallbacksAndMessages(null)
        Timber.d("EndVisit dialog AUTO-CLOSE canceled")
    }
}
