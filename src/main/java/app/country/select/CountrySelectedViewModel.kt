/*
 * Holds the picked country in a SingleLiveEvent; CountrySelectFragment sets it on an
 * activity-scoped instance for others to observe.
 */
package app.country.select

import androidx.lifecycle.ViewModel
import app.ui.dialog.SingleLiveEvent

class CountrySelectedViewModel : ViewModel() {

	private val selectedCountry: SingleLiveEvent<String> = SingleLiveEvent()

	fun getSelectedCountry() = selectedCountry

	fun setSelectedCountry(countrySelected: String) {
		selectedCountry.value = countrySelected
	}
}
