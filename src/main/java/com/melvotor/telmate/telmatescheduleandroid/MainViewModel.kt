/*
 * Decides whether the UI should run an in-app update check by combining a one-time server answer
 * with a flag saying Firebase has loaded. checkInAppUpdateApi fetches the answer through a
 * repository, and setFirebaseLoading records that Firebase is ready. Both paths end in
 * setCheckInAppUpdateVariable, which posts an Event only once Firebase is loaded.
 */
package com.melvotor.telmate.telmatescheduleandroid

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvotor.telmate.telmatescheduleandroid.di.NetworkModule
import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateApi
import com.melvotor.telmate.telmatescheduleandroid.service.repository.AbstractInAppUpdateRepository
import com.melvotor.telmate.telmatescheduleandroid.service.repository.InAppUpdateRepositoryImpl
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel: ViewModel() {
    /**
     * Assigned on the first run of checkInAppUpdateApi; reading it before that throws.
     */
    lateinit var repository: AbstractInAppUpdateRepository
    val shouldCheckInAppUpdate = MutableLiveData<Event<Boolean>>()
    private var isFirebaseLoaded = false
    /**
     * Defaults to false, so if Firebase loads before the response, Event(false) is posted first
     * and a later true answer posts Event(true).
     */
    private var shouldCheckUpdate = false
    private val loadDataLock = Mutex()
    private var isUpdateCheckDone = false

    fun checkInAppUpdateApi(baseUrl: String) {
        // Once a check has finished, no new request is made and the stored answer is offered
        // again.
        if (isUpdateCheckDone) {
            setCheckInAppUpdateVariable()
            return
        }
        val service = NetworkModule.provideRetrofit(baseUrl).create(InAppUpdateApi::class.java)
        repository = InAppUpdateRepositoryImpl(service)
        viewModelScope.launch {
            async { handleInAppUpdateResponse(repository.shouldCheckForInAppUpdate()) }.await()
            // Set only after the response has been handled.
            isUpdateCheckDone = true
        }
    }

    private fun handleInAppUpdateResponse(response: DataHandler<Boolean>) {
        // Any result other than HttpSuccess, errors included, is treated as no update check.
        when (response) {
            is HttpSuccess -> shouldCheckUpdate = response.data
            else -> shouldCheckUpdate = false
        }
        setCheckInAppUpdateVariable()
    }

    fun setFirebaseLoading(value: Boolean) {
        viewModelScope.launch {
            loadDataLock.withLock { isFirebaseLoaded = value
                // A false value is only recorded and posts nothing.
                if (value) {
                    setCheckInAppUpdateVariable()
                }
            }
        }
    }

    // Posts only once Firebase is loaded and when the value differs from the current one
    private fun setCheckInAppUpdateVariable() {
        if (isFirebaseLoaded) {
            val current = shouldCheckInAppUpdate.value
            if (current == null || current.peekContent() != shouldCheckUpdate) {
                shouldCheckInAppUpdate.postValue(Event(shouldCheckUpdate))
            }
        }
    }
}
