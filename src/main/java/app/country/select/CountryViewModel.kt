/*
 * Supplies the country screens with the country list, the common-country codes from app settings,
 * and the user's pick, all as LiveData.
 */
package app.country.select

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import javax.inject.Inject

class CountryViewModel @Inject constructor(
	private val jurisdictionRepo: JurisdictionRepository,
	private val settingsRepo: AppSettingsRepository)
	: ViewModel()
{
	/**
	 * A null resource, null data or null commonCountries all map to an empty list.
	 */
	private fun extractCountryCodes(resource: Resource<AppSettings>?): List<String>	{ return resource?.data?.commonCountries ?: ArrayList() }

	private var selectedCountry: MutableLiveData<String> = MutableLiveData()

	/**
	 * postValue lets any thread call this; when several values are posted before the main thread
	 * runs, only the last is delivered.
	 */
	fun setSelectedCountry(countryISO: String) { selectedCountry.postValue(countryISO) }

	/**
	 * Each call builds a new mapped LiveData over another loadSettings call.
	 */
	fun getCountryCodes(): LiveData<List<String>> = Transformations.map(settingsRepo.loadSettings()) { extractCountryCodes(it) }
	fun getCountries(): LiveData<Resource<List<Jurisdiction>>> = jurisdictionRepo.loadCountries()
	fun getSelectedCountry() = selectedCountry
}
