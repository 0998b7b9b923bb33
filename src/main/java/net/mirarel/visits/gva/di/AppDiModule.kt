/*
 * Koin module that provides one shared main-thread coroutine dispatcher and view-model factories
 * for the incoming-call and video-call screens, each built with one dependency that get() resolves
 * from the container.
 */
package net.mirarel.visits.gva.di

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import net.mirarel.visits.gva.ui.incoming.IncomingCallViewModel
import net.mirarel.visits.gva.ui.videovisit.VideoCallViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appDiModule = module() {

    single<CoroutineDispatcher> { provideMainCoroutineDispatcher() }

    viewModel { IncomingCallViewModel(get()) }

    viewModel { VideoCallViewModel(get()) }
}

private fun provideMainCoroutineDispatcher(): CoroutineDispatcher {
    return Dispatchers.Main
}
