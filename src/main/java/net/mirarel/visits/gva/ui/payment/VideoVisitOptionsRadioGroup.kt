/*
 * A LinearLayout that inflates its own option rows and makes three clickable rows act as one
 * single-choice group. Clicking a row checks its radio button and gives it the selected
 * background. It also unchecks and resets the other two rows, then calls that row's callback. The
 * selection is held only in the radio buttons' checked state. The public setters fill the second
 * option's text and the two remaining-info labels, and can hide the coupon row.
 */
package net.mirarel.visits.gva.ui.payment

import android.content.Context
import android.text.Spannable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import net.mirarel.visits.gva.R

class VideoVisitOptionsRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These are drawable resource IDs, not drawables, and they are applied with
     * setBackgroundResource on each click.
     */
    private val selectedBg = R.drawable.bg_visit_option_selected
    private val normalBg = R.drawable.bg_visit_option_normal

    /**
     * Each callback runs after its row's visuals are updated, so the new checked state is already
     * visible to it; when a callback is null, a click only changes the visuals.
     */
    var secondVariantListener: (() -> Unit)? = null
    var useMyBalanceListener: (() -> Unit)? = null
    var useMyBalanceCouponListener: (() -> Unit)? = null

    init {
        // With attachToRoot set to true, the inflated children become children of this view, which
        // is why the plain findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_video_visit_options, this, true)

        setupInternalListeners()
    }

    /**
     * Selection is kept by hand, because every handler sets all three radio buttons and
     * backgrounds, so adding or renaming a row means updating all three handlers.
     */
    private fun setupInternalListeners() {
        findViewById<LinearLayout>(R.id.optionSecondVariant).setOnClickListener {
            findViewById<RadioButton>(R.id.radioSecondVariant).isChecked = true
            findViewById<LinearLayout>(R.id.optionSecondVariant).setBackgroundResource(selectedBg)
            findViewById<RadioButton>(R.id.radioUseMyBalance).isChecked = false
            findViewById<LinearLayout>(R.id.optionUseMyBalance).setBackgroundResource(normalBg)
            findViewById<RadioButton>(R.id.radioUseMyCoupon).isChecked = false
            findViewById<LinearLayout>(R.id.optionUseMyCoupon).setBackgroundResource(normalBg)

            secondVariantListener?.invoke()
        }

        findViewById<LinearLayout>(R.id.optionUseMyBalance).setOnClickListener {
            findViewById<RadioButton>(R.id.radioUseMyBalance).isChecked = true
            findViewById<LinearLayout>(R.id.optionUseMyBalance).setBackgroundResource(selectedBg)
            findViewById<RadioButton>(R.id.radioSecondVariant).isChecked = false
            findViewById<LinearLayout>(R.id.optionSecondVariant).setBackgroundResource(normalBg)
            findViewById<RadioButton>(R.id.radioUseMyCoupon).isChecked = false
            findViewById<LinearLayout>(R.id.optionUseMyCoupon).setBackgroundResource(normalBg)

            useMyBalanceListener?.invoke()
        }

        // The coupon row reports its click through useMyBalanceCouponListener.
        findViewById<LinearLayout>(R.id.optionUseMyCoupon).setOnClickListener {
            findViewById<RadioButton>(R.id.radioUseMyCoupon).isChecked = true
            findViewById<LinearLayout>(R.id.optionUseMyCoupon).setBackgroundResource(selectedBg)
            findViewById<RadioButton>(R.id.radioUseMyBalance).isChecked = false
            findViewById<LinearLayout>(R.id.optionUseMyBalance).setBackgroundResource(normalBg)
            findViewById<RadioButton>(R.id.radioSecondVariant).isChecked = false
            findViewById<LinearLayout>(R.id.optionSecondVariant).setBackgroundResource(normalBg)

            useMyBalanceCouponListener?.invoke()
        }
    }

    fun setSecondaryOptionText(text: String) {
        findViewById<TextView>(R.id.textSecondOption).text = text
    }

    /**
     * This overload keeps any styling spans on the text, which the String overload cannot carry.
     */
    fun setSecondaryOptionText(text: Spannable) {
        findViewById<TextView>(R.id.textSecondOption).text = text
    }

    fun setMyBalanceRemainingInfo(info: String) {
        findViewById<TextView>(R.id.textRemainingInfo).text = info
    }

    fun setMyCouponsRemainingInfo(text: String) {
        findViewById<TextView>(R.id.textRemainingInfoFromCoupon).text = text
    }

    /**
     * GONE removes the row from the layout so it takes no space. Hiding the row does not change
     * its checked state or background.
     */
    fun setMyCouponsInfoVisible(visible: Boolean) {
        findViewById<LinearLayout>(R.id.optionUseMyCoupon).visibility = if (visible) VISIBLE else GONE
    }
}
