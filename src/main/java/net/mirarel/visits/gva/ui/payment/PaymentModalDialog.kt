/*
 * Shows the cost of a video visit and lets the user pick how to pay before accepting or declining
 * it. The caller sets either incomingVisitInfo (the visit was started by someone else) or
 * startVisitInfo (this user is starting it), plus the listeners, and onResume rebuilds the layout
 * from whichever is set. Picking a radio option updates the payment flags and the buttons, and the
 * agree button checks the remaining credit and the web socket state. Each button reports through
 * one of the three listeners and then dismisses the dialog.
 */
package net.mirarel.visits.gva.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView

import java.text.NumberFormat

import lt.neworld.spanner.Spanner
import lt.neworld.spanner.Spans

import net.mirarel.visits.gva.LibraryMode
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.data.BillingInfo
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.IncomingVisitInfo
import net.mirarel.visits.gva.data.PayerOption
import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.data.VisitInfo
import net.mirarel.visits.gva.data.couponType
import net.mirarel.visits.gva.data.isFreeCall
import net.mirarel.visits.gva.data.shouldIPayForVisit
import net.mirarel.visits.gva.ui.BaseDialogFragment
import net.mirarel.visits.gva.ui.confirm

import timber.log.Timber

class PaymentModalDialog : BaseDialogFragment() {

	/**
	 * Chooses the wording in front of the caller's name. Modes other than the two incoming-call
	 * ones give an empty prefix.
	 */
	var dialogLaunchMode: LibraryMode = LibraryMode.INCOMING_CALL_FOR_INMATE

	var incomingVisitInfo: IncomingVisitInfo? = null
	var startVisitInfo: CreationOptions? = null

	var onAgreeListener: (() -> Unit)? = null
	var onCouponsAgreeListener: (() -> Unit)? = null
	var onDeclineListener: (() -> Unit)? = null

	/**
	 * Written by the option listeners as the user switches payment source.
	 */
	var useMyBalance: Boolean = true
	var useMyBalanceCoupon: Boolean = false
	var useMySecond: Boolean = false

	/**
	 * Set for free visits, so the agree button calls onAgreeListener without needing a checked
	 * radio option.
	 */
	var isAlreadyPaid: Boolean = false

	/**
	 * In the start flow, balance and coupons set INITIATOR and the second option sets RECIPIENT.
	 */
	var payerOption: PayerOption = PayerOption.INITIATOR

	/**
	 * Filled while the balance and coupon rows are built and read by allowUserToAcceptVisit. Until
	 * then they stay 0, so a balance or coupon choice keeps the agree button disabled.
	 */
	private var remainingBalanceDurationMinutes: Int = 0
	private var remainingCouponsDurationMinutes: Int = 0

	/**
	 * Money and rate values are divided by this for display, so 1250 is shown as 12.5.
	 */
	private val ONE_HUNDRED = 100
	private val ONE_MINUTE = 1

	/**
	 * Starts as true and is combined with every credit check, so a later option change cannot
	 * re-enable agree while offline.
	 */
	private var isWebSocketConnected: Boolean = true

	/**
	 * Allows at most two fraction digits and drops trailing zeros, so 12.5 prints as "12.5", with
	 * grouping from the default locale.
	 */
	private val moneyNumberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
		maximumFractionDigits = 2
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_payment_modal, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		assignClickListeners()
	}

	override fun onStart() {
		super.onStart()
		dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	}

	/**
	 * The UI is rebuilt on each resume, so visit info assigned after creation but before showing
	 * is still rendered. The view must already exist.
	 */
	override fun onResume() {
		super.onResume()
		initUi()
	}

	/**
	 * Uses requireView, so it throws if called before the view is created or after it is
	 * destroyed. The flag is stored for later credit checks.
	 */
	fun webSocketConnectionChanged(online: Boolean) {
		requireView().findViewById<Button>(R.id.buttonIAgree)?.apply { isEnabled = online }
		requireView().findViewById<Button>(R.id.buttonDeclineVisit)?.apply { isEnabled = online }
		requireView().findViewById<Button>(R.id.buttonIDecline)?.apply { isEnabled = online }
		isWebSocketConnected = online
	}

	/**
	 * Incoming info is handled first and start info second. If both are set, the start visit's
	 * info supplies the recording banner and the caller line is hidden. A paid incoming visit
	 * where shouldIPayForVisit is false gets only the caller line and the banner.
	 */
	private fun initUi() {
		var visitInfo: VisitInfo? = null

		incomingVisitInfo?.let { info ->
			val isFreeCall = info.isFreeCall
			if (isFreeCall) {
				isAlreadyPaid = true
				buildFreeVisitUi(info.visit)
			} else if (info.shouldIPayForVisit()) {
				buildShouldIPayUi()
			}
			visitInfo = info.visit
			setWhoIsCallingVisible(initiatorName = info.initiatorName)
		}

		startVisitInfo?.let { info ->
			buildStartVisitOptionsUi()
			visitInfo = info.visitInfo
			setWhoIsCallingVisible(visible = false)
		}

		visitInfo?.let {
			setVideoRecordingStatusBannerVisible(!it.allowedToRecord)
		}
	}

	/**
	 * Calling it with visible = false only hides the line. Otherwise it shows the mode's prefix
	 * followed by the initiator name in bold.
	 */
	private fun setWhoIsCallingVisible(initiatorName: String = "", visible: Boolean = true) {
		if (!visible) {
			requireView().findViewById<TextView>(R.id.textWhoIsCalling).apply { visibility = View.GONE }
			return
		}
		requireView().findViewById<TextView>(R.id.textWhoIsCalling).apply { visibility = View.VISIBLE }
		val callingText = when (dialogLaunchMode) {
			LibraryMode.INCOMING_CALL_FOR_INMATE -> getString(R.string.payment_modal_visitor_is_calling)
			LibraryMode.INCOMING_CALL_FOR_VISITOR -> getString(R.string.payment_modal_inmate_is_calling)
			else -> ""
		}
		val builder = Spanner(callingText).append(" ").append(initiatorName, Spans.bold())
		requireView().findViewById<TextView>(R.id.textWhoIsCalling).apply {
			text = builder
		}
	}

	/**
	 * Agree disables itself first, so repeated taps while dismissing cannot fire a listener twice.
	 * The checked coupon option calls onCouponsAgreeListener. The balance or second option calls
	 * onAgreeListener, as does isAlreadyPaid.
	 */
	private fun assignClickListeners() {
		requireView().findViewById<Button>(R.id.buttonIAgree).setOnClickListener {
			it.isEnabled = false
			if (isAlreadyPaid) {
				onAgreeListener?.invoke()
				dismiss()
			}

			val optionsGroup = requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit)
			Timber.d(optionsGroup.toString())
			val myBalanceCouponRadioButton = optionsGroup.findViewById<RadioButton>(R.id.radioUseMyCoupon)
			if (myBalanceCouponRadioButton.isChecked) {
				onCouponsAgreeListener?.invoke()
				dismiss()
			}

			val myBalanceRadioButton = optionsGroup.findViewById<RadioButton>(R.id.radioUseMyBalance)
			if (myBalanceRadioButton.isChecked || optionsGroup.findViewById<RadioButton>(R.id.radioSecondVariant).isChecked) {
				onAgreeListener?.invoke()
				dismiss()
			}
		}

		requireView().findViewById<Button>(R.id.buttonIDecline).setOnClickListener {
			it.isEnabled = false
			tryDeclineVisit()
		}

		// Unlike the other two buttons, this one is not disabled on tap. The cancel path of
		// tryDeclineVisit re-enables it.
		requireView().findViewById<Button>(R.id.buttonDeclineVisit).setOnClickListener {
			tryDeclineVisit()
		}
	}

	/**
	 * Asks for confirmation. OK fires onDeclineListener and dismisses; cancel re-enables
	 * buttonDeclineVisit and also dismisses this dialog.
	 */
	private fun tryDeclineVisit() {
		confirm(
			message = R.string.are_you_sure,
			okListener = {
				onDeclineListener?.invoke()
				dismiss()
			},
			cancelListener = {
				(requireView().findViewById<Button>(R.id.buttonDeclineVisit)).isEnabled = true
				dismiss()
			}
		)
	}

	/**
	 * For a free visit, buildFreeVisitUi hides the options group again and no cost or credit rows
	 * are built. Otherwise the cost header, the option listeners and the balance and coupon rows
	 * are set up.
	 */
	private fun buildStartVisitOptionsUi() {
		requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit).apply {
			visibility = View.VISIBLE
		}
		requireView().findViewById<TextView>(R.id.textDisclaimerFooter).apply { visibility = View.GONE }
		val info = this.startVisitInfo ?: return
		if (info.isFreeCall) {
			buildFreeVisitUi(info.visitInfo)
			isAlreadyPaid = true
			return
		}

		buildVisitCostHeader(info.billing, info.visitInfo)
		requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit).apply {
			visibility = View.VISIBLE
			// The initiator pays from balance, so agree depends on having at least one minute of
			// balance.
			useMyBalanceListener = {
				useMyBalance = true
				payerOption = PayerOption.INITIATOR
				allowUserToAcceptVisit(PayOption.BALANCE)
			}
			useMyBalanceCouponListener = {
				useMyBalance = false
				useMyBalanceCoupon = true
				payerOption = PayerOption.INITIATOR
				allowUserToAcceptVisit(PayOption.COUPONS)
			}
			// The recipient pays, so no credit check is made and agree follows only the connection
			// state.
			secondVariantListener = {
				useMyBalance = false
				payerOption = PayerOption.RECIPIENT
				requireView().findViewById<Button>(R.id.buttonIAgree).apply {
					isEnabled = isWebSocketConnected
				}
			}
			val inmateWillPayPlaceholder = Spanner()
			inmateWillPayPlaceholder
					.append(getString(R.string.inmate_will_pay_placeholder, info.recipientName), Spans.bold())
					.append(" ")
					.append(getString(R.string.inmate_will_pay_for_video_placeholder))

			setSecondaryOptionText(inmateWillPayPlaceholder)
			setMyBalanceRemainingInfo(buildMyBalanceRemainingString(info.billing))
			setupCouponsOption(info.billing)
		}
	}

	/**
	 * Converts the balance into whole minutes by integer division by the per-minute rate. For
	 * example, money 7500 at rate 50 gives 150 minutes, shown as 75 with an estimate of 2 hours
	 * and 30 minutes. A null balance throws NullPointerException.
	 */
	private fun buildMyBalanceRemainingString(billingInfo: BillingInfo): String {
		val balance = billingInfo.balance ?: throw NullPointerException()
		val remaining = balance.money / billingInfo.rate
		this.remainingBalanceDurationMinutes = remaining

		// Split the remaining minutes into whole hours and the leftover minutes
		val numberOfHours = remaining / 60
		// Under an hour, all minutes are shown and the hours part is skipped; 45 gives just 45
		// minutes, while 120 gives 2 hours and 0 minutes.
		val transformedRemaining = if (numberOfHours > 0) {
			remaining % 60
		} else {
			remaining
		}

		val remainingBalanceString = moneyNumberFormat.format(balance.money.toDouble() / ONE_HUNDRED)
		val stringBuilder = StringBuilder()
		stringBuilder.append(getString(R.string.payment_modal_remaining_info_placeholder, remainingBalanceString))
				.append(" ")
				.append("(")
				.append(getString(R.string.payment_modal_remainint_estimation))
		if (numberOfHours > 0) {
			stringBuilder.append(resources.getQuantityString(R.plurals.hours, numberOfHours, numberOfHours))
		}
		return stringBuilder.append(" ")
				.append(resources.getQuantityString(R.plurals.mins, transformedRemaining, transformedRemaining))
				.append(")")
				.toString()
	}

	/**
	 * Zero coupon minutes hides the coupon row. Otherwise the row shows the minute count followed
	 * by the coupon type's name.
	 */
	private fun setupCouponsOption(billingInfo: BillingInfo) {
		this.remainingCouponsDurationMinutes = calculateCouponsRemainingMinutes(billingInfo)
		if (this.remainingCouponsDurationMinutes == 0) {
			requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit)
					.setMyCouponsInfoVisible(false)
			return
		}
		val couponName = extractCouponName(billingInfo)
		requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit).apply {
			setMyCouponsRemainingInfo(getString(R.string.payment_modal_remaining_info_placeholder_coupon, remainingCouponsDurationMinutes) + " " + couponName)
			setMyCouponsInfoVisible(true)
		}
	}

	/**
	 * Reads the coupon counter that matches the billing's coupon type. A known type with a missing
	 * counter throws NullPointerException, and any other type yields 0, which hides the coupon
	 * option.
	 */
	private fun calculateCouponsRemainingMinutes(billingInfo: BillingInfo): Int {
		return when (billingInfo.couponType) {
			PaymentMethod.COUPON_LOCAL -> {
				billingInfo.balance?.coupons?.local ?: throw NullPointerException()
			}
			PaymentMethod.COUPON_REMOTE -> {
				billingInfo.balance?.coupons?.remote ?: throw NullPointerException()
			}
			PaymentMethod.COUPON_ALL -> {
				billingInfo.balance?.coupons?.universal ?: throw NullPointerException()
			}
			else -> 0
		}
	}

	/**
	 * Uses the same type-to-name mapping as the coupon count, with an empty resource string for
	 * other types.
	 */
	private fun extractCouponName(billingInfo: BillingInfo): String {
		return when (billingInfo.couponType) {
			PaymentMethod.COUPON_LOCAL -> getString(R.string.coupon_name_local)
			PaymentMethod.COUPON_REMOTE -> getString(R.string.coupon_name_remote)
			PaymentMethod.COUPON_ALL -> getString(R.string.coupon_name_universal)
			else -> getString(R.string.empty)
		}
	}

	/**
	 * The rate is shown per minute in major units; a rate of 35 prints as 0.35.
	 */
	private fun buildVisitCostHeader(billingInfo: BillingInfo, visitInfo: VisitInfo) {
		val ratePerMinute = billingInfo.rate.toFloat() / ONE_HUNDRED
		val cost = Spanner()
		cost.append(getString(R.string.video_visit_cost_placeholder))
				.append(" ")
				.append(getString(R.string.video_visit_cost_placeholder_per_minute, moneyNumberFormat.format(ratePerMinute)), Spans.bold())
		requireView().findViewById<TextView>(R.id.textVideoVisitCost).apply { text = cost }

		buildVisitLimitHeader(visitInfo)
	}


	/**
	 * Shows maxDuration, converted to text, in bold after the limit label.
	 */
	private fun buildVisitLimitHeader(visitInfo: VisitInfo) {
		requireView().findViewById<TextView>(R.id.textVideoVisitLimit).text =
				Spanner().append(getString(R.string.video_visit_limit_placeholder))
						.append(" ")
						.append(getString(R.string.video_visit_limit_placeholder_value, visitInfo.maxDuration.toString()), Spans.bold())
	}

	/**
	 * Enables agree without checking the connection, hides the payment options, disclaimers and
	 * payment request, and shows the free label and the limit.
	 */
	private fun buildFreeVisitUi(visitInfo: VisitInfo) {
		requireView().findViewById<Button>(R.id.buttonIAgree).apply {
			isEnabled = true
		}
		requireView().findViewById<TextView>(R.id.textVisitFree).apply {
			visibility = View.VISIBLE
		}
		requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textDisclaimerHeader).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textDisclaimerFooter).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textVisitPaymentRequested).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textVideoVisitCost).setText(R.string.video_visit_cost_free)
		buildVisitLimitHeader(visitInfo = visitInfo)
	}

	/**
	 * Requires incoming billing and visit data and throws NullPointerException if either is
	 * missing. The request line names the initiator.
	 */
	private fun buildShouldIPayUi() {
		requireView().findViewById<TextView>(R.id.textDisclaimerFooter).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textVisitFree).apply {
			visibility = View.GONE
		}
		requireView().findViewById<TextView>(R.id.textVisitPaymentRequested).apply {
			visibility = View.VISIBLE
			text = getString(R.string.payment_modal_payment_requested, incomingVisitInfo?.initiatorName)
		}

		val billingInfo = incomingVisitInfo?.billing ?: throw NullPointerException()


		buildVisitCostHeader(billingInfo, incomingVisitInfo?.visit ?: throw NullPointerException())
		requireView().findViewById<VideoVisitOptionsRadioGroup>(R.id.optionsVideoVisit).apply {
			visibility = View.VISIBLE
			// Paying oneself shows agree and decline and hides decline-visit, with agree gated on
			// balance minutes.
			useMyBalanceListener = {
				useMyBalance = true
				useMyBalanceCoupon = false
				useMySecond = false
				requireView().findViewById<Button>(R.id.buttonIDecline).apply {
					visibility = View.VISIBLE
				}
				requireView().findViewById<Button>(R.id.buttonIAgree).apply {
					visibility = View.VISIBLE
				}
				requireView().findViewById<Button>(R.id.buttonDeclineVisit).apply {
					visibility = View.GONE
				}

				allowUserToAcceptVisit(PayOption.BALANCE)
			}
			useMyBalanceCouponListener = {
				useMyBalanceCoupon = true
				useMyBalance = false
				useMySecond = false
				requireView().findViewById<Button>(R.id.buttonIDecline).apply {
					visibility = View.VISIBLE
				}
				requireView().findViewById<Button>(R.id.buttonIAgree).apply {
					visibility = View.VISIBLE
				}
				requireView().findViewById<Button>(R.id.buttonDeclineVisit).apply {
					visibility = View.GONE
				}
				allowUserToAcceptVisit(PayOption.COUPONS)
			}
			// The second option replaces agree and decline with the single decline-visit button.
			secondVariantListener = {
				useMySecond = true
				useMyBalanceCoupon = false
				useMyBalance = false
				requireView().findViewById<Button>(R.id.buttonDeclineVisit).apply {
					visibility = View.VISIBLE
				}
				requireView().findViewById<Button>(R.id.buttonIDecline).apply {
					visibility = View.GONE
				}
				requireView().findViewById<Button>(R.id.buttonIAgree).apply {
					visibility = View.GONE
				}
			}
			val secondaryOptionText = getString(R.string.payment_modal_decline_visit)
			setSecondaryOptionText(secondaryOptionText)
			setMyBalanceRemainingInfo(buildMyBalanceRemainingString(billingInfo))
			setupCouponsOption(billingInfo)
		}
	}

	private fun setVideoRecordingStatusBannerVisible(visible: Boolean) {
		requireView().findViewById<TextView>(R.id.textVisitRecordingStatus).apply {
			visibility = if(visible) {
				View.VISIBLE
			} else {
				View.GONE
			}
		}
	}

	/**
	 * Agree is enabled only when the chosen source covers at least one minute and the socket is
	 * connected; 0 remaining minutes keeps it disabled.
	 */
	internal fun allowUserToAcceptVisit(payOption: PayOption) {
		val enoughCredits = when(payOption) {
			PayOption.BALANCE -> this.remainingBalanceDurationMinutes >= ONE_MINUTE
			PayOption.COUPONS -> this.remainingCouponsDurationMinutes >= ONE_MINUTE
		}
		requireView().findViewById<Button>(R.id.buttonIAgree).apply {
			isEnabled = enoughCredits && isWebSocketConnected
		}
	}

	enum class PayOption {
		BALANCE,
		COUPONS
	}

	companion object {
		const val TAG = "PaymentModalDialog"

		/**
		 * Takes no arguments; the dialog is configured through its public properties after
		 * creation.
		 */
		fun newInstance() = PaymentModalDialog()
	}
}
