/*
 * Lets the user choose a country from a dropdown and then continue into MainActivity. onCreate
 * inflates the binding and builds the view model from a repository over the local database and a
 * Retrofit API. It then attaches the adapter and observers before asking for the country list, so
 * results arrive at a ready screen. The view model drives the screen through LiveData: the list
 * fills the adapter, a selected country enables Continue, and event codes toggle the progress bar
 * or open MainActivity in a fresh task.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider

import com.melvotor.telmate.telmatescheduleandroid.EventObserver
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import com.melvotor.telmate.telmatescheduleandroid.R
import com.melvotor.telmate.telmatescheduleandroid.databinding.ActivityCountrySelectorBinding
import com.melvotor.telmate.telmatescheduleandroid.di.NetworkModule
import com.melvotor.telmate.telmatescheduleandroid.service.local.AppDatabase
import com.melvotor.telmate.telmatescheduleandroid.service.remote.countryconfig.CountryConfigAPI
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConfigRepositoryImpl

/**
 * Activity in which the user selects a country code from an auto complete input.
 */
class CountrySelectorActivity : AppCompatActivity() {
    private lateinit var viewModel: CountrySelectorViewModel
    private var _binding: ActivityCountrySelectorBinding? = null
    /**
     * Non-null accessor; reading it before onCreate inflates the binding throws.
     */
    private val binding get() = _binding!!
    private lateinit var countryAdapter: CountryListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        _binding = ActivityCountrySelectorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the view with id main by the system bar insets, since edge-to-edge drawing would
        // otherwise put content under the status and navigation bars; the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        initViewModel()
        initAdapter()
        setObservers()
        // The fetch starts last, after the adapter and the observers exist.
        viewModel.getAvailableCountries()
    }

    private fun initViewModel() {
        val countryConfigDao = AppDatabase.getInstance(this).countryConfigDao()
        // The discovery base URL comes from a string resource, and Retrofit is built on it to
        // create the country config API.
        val discoveryAPIBaseURL = getString(R.string.discovery_base_url)
        val countryConfigApi = NetworkModule
            .provideRetrofit(discoveryAPIBaseURL)
            .create(
                CountryConfigAPI::class.java,
            )
        val countryConfigRepository = CountryConfigRepositoryImpl(
            countryConfigApi,
            countryConfigDao,
        )
        val factory = CountrySelectorVMFactory(countryConfigRepository)
        // The factory passes the repository to the view model's constructor; ViewModelProvider
        // keeps the same instance across configuration changes such as rotation.
        viewModel = ViewModelProvider(this, factory)[CountrySelectorViewModel::class.java]
    }

    private fun initAdapter() {
        // Initialize Adapter for country list.
        countryAdapter = CountryListAdapter(this)
        binding.countryDropDown.setAdapter(countryAdapter)
        binding.countryDropDown.setOnItemClickListener { _, _, position, _ ->
            val selectedCountry = countryAdapter.getItem(position)
            if (selectedCountry != null) {
                // Only the code is passed; the view model looks it up again in its own published
                // list.
                viewModel.handleCountrySelected(selectedCountry.countryCode)
            }
        }
        // Initialize onclick listener for the Continue button when a country is selected.
        binding.continueButton.setOnClickListener {
            viewModel.handleContinueButton()
        }
    }

    private fun setObservers() {
        //Observe for adapter to populate the country list.
        viewModel.availableCountries.observe(this) {
            // An empty list leaves the adapter's previous rows in place.
            if (it.isNotEmpty()) {
                countryAdapter.submitList(it)
            }
        }
        //Observe for the events emitted in viewmodel which needs to be handled.
        viewModel.events.observe(
            this,
            EventObserver {
                // Codes come from CountrySelectorEvents; any other value matches no branch and is
                // ignored.
                when (it) {
                    //Show progress bar untill available countries are fetched
                    CountrySelectorViewModel.CountrySelectorEvents.SHOW_PROGRESS_BAR ->
                        binding.progressBar.visibility = View.VISIBLE
                    //Hide progress bar the countries are fetched and displayed in dropdown.
                    CountrySelectorViewModel.CountrySelectorEvents.HIDE_PROGRESS_BAR ->
                        binding.progressBar.visibility = View.GONE
                    //Open the main activity for the selected country.
                    CountrySelectorViewModel.CountrySelectorEvents.OPEN_MAIN_ACTIVITY -> {
                        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a new
                        // task, so Back cannot return to the selector; finish closes this activity
                        // as well.
                        val intent = Intent(this, MainActivity::class.java).apply {
                            // Use flags to clear the back stack
                            flags = (
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                )
                        }
                        startActivity(intent)
                        finish()
                    }
                }
            },
        )
        //Observe for selected country to enable continue button.
        viewModel.selectedCountry.observe(this) {
            // Any posted selection enables Continue, and nothing in this activity disables it
            // again.
            binding.continueButton.isEnabled = true
        }
    }
}
