package net.mirarel.visits.gva.ui.incoming

import android.view.View

internal class OutGoingCallDeclineListener(private val inmate: TwilioVideoVisitStartActivity.OutGoingCallAsInmate) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is ignored; declining always goes through the activity's view model.
        inmate.activity.callViewModel.declineVisit()
    }
}
