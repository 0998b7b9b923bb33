/*
 * Gives subclasses a coroutine scope that runs on the given dispatcher, with every coroutine
 * sharing one parent job.
 */
package net.mirarel.visits.gva.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.KoinComponent

abstract class BaseViewModel(dispatcher: CoroutineDispatcher) : ViewModel(), KoinComponent {
  private val job = Job()

  val coroutineScope = CoroutineScope(dispatcher + job)
}
