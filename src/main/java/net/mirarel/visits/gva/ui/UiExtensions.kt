/*
 * Adds short toasts, OK/Cancel confirmation dialogs and OK-only alerts to activities and
 * fragments, plus string lookup by resource name and a handset check. Every confirm overload goes
 * through one private builder. Alerts given a string resource look up the text first and pass it
 * to the String version. That version shows the non-cancelable dialog built by alertDialog.
 */
package net.mirarel.visits.gva.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import net.mirarel.visits.gva.R

fun Activity.toast(@StringRes message: Int) {
  Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.toast(message: String) {
  Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.confirm(
  @StringRes message: Int,
  okListener: () -> Unit
) {
  confirmDialog(this, message, okListener, null)
}

fun Activity.confirm(
  @StringRes message: Int,
  okListener: () -> Unit,
  cancelListener: (() -> Unit)?
) {
  confirmDialog(this, message, okListener, cancelListener)
}

fun Fragment.confirm(
  @StringRes message: Int,
  okListener: () -> Unit,
  cancelListener: (() -> Unit)?
) {
  // When the fragment is not attached, context is null and no dialog is shown.
  context?.let {
    confirmDialog(it, message, okListener, cancelListener)
  }
}

private fun confirmDialog(
  context: Context,
  @StringRes message: Int,
  okListener: () -> Unit,
  cancelListener: (() -> Unit)?
) {
  AlertDialog
    .Builder(context)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok) { di, _ ->
      okListener.invoke()
      di.dismiss()
    }
    .setNegativeButton(android.R.string.cancel) { di, _ ->
      cancelListener?.invoke()
      // A null cancelListener skips the callback but still dismisses the dialog.
      di.dismiss()
    }
    .create()
    .show()
}

fun Activity.alert(@StringRes message: Int, okListener: (() -> Unit)? = null) {
  val messageAsText = getString(message)
  alert(messageAsText, okListener)
}

fun Activity.alert(message: String, okListener: (() -> Unit)? = null) {
  alertDialog(message, null, okListener).show()
}

/**
 * Returns the dialog without showing it. Because it is non-cancelable, the back button and outside
 * taps do not close it, so OK is the only way out.
 */
fun Activity.alertDialog(
  message: String,
  title: String? = null,
  okListener: (() -> Unit)? = null
): AlertDialog =
  AlertDialog.Builder(this)
    .setTitle(title)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok) { di, _ ->
      okListener?.invoke()
      di.dismiss()
    }
    .setCancelable(false)
    .create()

fun Activity.alertDialog(@StringRes message: Int): AlertDialog =
  alertDialog(getString(message))

/**
 * Looks up a string resource by its name; returns an empty string when there is none.
 */
@SuppressLint("DiscouragedApi")
fun Activity.getStringResourceByName(name: String): String {
  val resId = resources.getIdentifier(name, "string", packageName)
  // getIdentifier returns 0 when no string resource has that name.
  return if (resId == 0) {
    ""
  } else {
    getString(resId)
  }
}

/**
 * True when the isTablet bool resource is false.
 */
val Fragment.isRunOnHandset: Boolean
  get() = !resources.getBoolean(R.bool.isTablet)
