/*
 * ViewModelProvider factory that builds CountrySelectorViewModel around the repository it was
 * given; any other requested class is refused with IllegalArgumentException.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.AbstractCountryConfigRepository

/**
 * Creates the CountrySelectorViewModel with its repository.
 */
class CountrySelectorVMFactory(private val repository: AbstractCountryConfigRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of CountrySelectorViewModel, so
        // the unchecked cast holds for those too.
        if (modelClass.isAssignableFrom(CountrySelectorViewModel::class.java)) {
            return CountrySelectorViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
