package net.mirarel.visits.gva.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class ViewStateStore<T : Any>(initialState: T) {
  /**
   * Set directly so the first observer receives initialState at once.
   */
  private val liveData = MutableLiveData<T>().also { it.value = initialState }

  fun observe(owner: LifecycleOwner, observer: (T) -> Unit) =
    liveData.observe(owner, Observer { data -> observer(data!!) })

  /**
   * It dispatches a new state of [T] to an internal [LiveData] to keep data consistent to the views
   * regardless of what [Looper] the thread which is calling this method is acting on.
   * */
  fun dispatchState(state: T) {
    // Delivered later on the main thread; rapid posts keep only the latest.
    liveData.postValue(state)
  }
}
