/*
 * Holds a URL extra key together with an activity class of the same type.
 */
package net.mirarel.visits.gva.ui

import android.app.Activity

data class RedirectBackInfo<A : Activity>(
  val urlExtraKey: String,
  val activityClass: Class<A>
)
