/*
 * Loads the country list through the repository and tracks the user's choice for the selector
 * screen. getAvailableCountries runs in viewModelScope and posts progress events around the
 * repository call. It then publishes the remote data, or the repository's local list when the
 * result is not HttpSuccess. handleCountrySelected maps a code back to an entity from the
 * published list. handleContinueButton saves that entity through CountryManager and then posts the
 * event that opens the main screen.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melvotor.telmate.telmatescheduleandroid.Event
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity
import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.AbstractCountryConfigRepository

import kotlinx.coroutines.launch

class CountrySelectorViewModel(private val repository: AbstractCountryConfigRepository) :
    ViewModel() {
    /**
     * Plain Int codes rather than an enum; they must stay distinct because the activity matches
     * them in one when.
     */
    object CountrySelectorEvents {
        const val HIDE_PROGRESS_BAR = 1001
        const val OPEN_MAIN_ACTIVITY = 1002
        const val SHOW_PROGRESS_BAR = 1000
    }

    private val _availableCountries: MutableLiveData<List<CountryConfigEntity>> =
        MutableLiveData()
    val availableCountries: LiveData<List<CountryConfigEntity>> = _availableCountries
    private val _selectedCountry: MutableLiveData<CountryConfigEntity> =
        MutableLiveData()
    val selectedCountry: LiveData<CountryConfigEntity> = _selectedCountry
    val events = MutableLiveData<Event<Int>>()

    private fun handleEvents(event: Int) {
        // postValue hands the value to the main thread; several posts made before it runs collapse
        // into the last one.
        events.postValue(Event(event))
    }

    fun getAvailableCountries() {
        viewModelScope.launch {
            handleEvents(CountrySelectorEvents.SHOW_PROGRESS_BAR)
            val countriesResponse = repository.getAvailableCountries()
            handleAvailableCountries(countriesResponse)
        }
    }

    private fun handleAvailableCountries(countriesResponse: DataHandler<List<CountryConfigEntity>>) {
        handleEvents(CountrySelectorEvents.HIDE_PROGRESS_BAR)
        // Every result other than HttpSuccess, whatever its kind, takes the local fallback below.
        if (countriesResponse is HttpSuccess) {
            // On success the list comes from the data field of the result.
            _availableCountries.postValue(countriesResponse.data)
        } else {
            //Fall back to the local available country list when the remote fetch does not succeed.
            _availableCountries.postValue(repository.getLocalAvailableCountries())
        }
    }

    fun handleCountrySelected(selectedCountryCode: String) {
        // Looks the code up in the current list. Nothing happens while that list has not been set
        // or does not hold the code.
        _availableCountries.value?.filter { it.countryCode == selectedCountryCode }?.firstOrNull()?.let {
            _selectedCountry.postValue(it)
        }
    }

    fun handleContinueButton() {
        // Does nothing until a country has been selected; the event is posted only after the
        // selection is saved.
        selectedCountry.value?.let {
            CountryManager.setCountrySelected(it)
            handleEvents(CountrySelectorEvents.OPEN_MAIN_ACTIVITY)
        }
    }
}
