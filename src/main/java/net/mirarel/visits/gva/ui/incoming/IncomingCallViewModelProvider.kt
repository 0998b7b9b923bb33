package net.mirarel.visits.gva.ui.incoming

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Each invoke asks Koin for the view model tied to owner, passing qualifier and parameters through
 * unchanged; null means none.
 */
internal class IncomingCallViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IncomingCallViewModel {
    override fun invoke(): IncomingCallViewModel =
        owner.getViewModel(IncomingCallViewModel::class, qualifier, parameters)
}
