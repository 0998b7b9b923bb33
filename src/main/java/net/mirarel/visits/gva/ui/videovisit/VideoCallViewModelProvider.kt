package net.mirarel.visits.gva.ui.videovisit

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Serves as the lazy initializer for the activity's view model. It asks Koin for a
 * VideoCallViewModel tied to the owner and passes the qualifier and parameters through; the
 * activity gives null for both.
 */
internal class VideoCallViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<VideoCallViewModel> {
    override fun invoke() : VideoCallViewModel {
        return owner.getViewModel(VideoCallViewModel::class, qualifier, parameters)
    }
}
