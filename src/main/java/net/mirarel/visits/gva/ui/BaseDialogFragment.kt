package net.mirarel.visits.gva.ui

import androidx.fragment.app.DialogFragment

/**
 * Base of the library's modal dialogs: they are closed by their own buttons, not by back or an
 * outside tap.
 */
abstract class BaseDialogFragment : DialogFragment() {
    init {
        isCancelable = false
    }
}
