/*
 * Fetches a PayPal token from the user repository and mirrors its progress into isLoading.
 * updateLoadingState posts true on LOADING and false on any other status, and passes the resource
 * through unchanged.
 */
package paypal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.PayPalToken
import io.parking.core.data.user.UserRepository

class PayPalViewModel(
    private val repository: UserRepository
) : ViewModel() {
    val isLoading = MutableLiveData<Boolean>().apply { postValue(false) }

    //Update loading state while getting the PayPal token
    private fun updateLoadingState(resource: Resource<PayPalToken>) = resource.also {
        when (resource.status) {
            Status.LOADING -> isLoading.postValue(true)
            else -> isLoading.postValue(false)
        }
    }

    //Get the PayPal token
    fun getPayPalToken(
    ): LiveData<Resource<PayPalToken>> {
        // Transformations.map runs the mapping only while the returned LiveData is observed, so
        // isLoading changes only then.
        return Transformations.map(repository.getPayPalToken()) { resource -> updateLoadingState(resource) }
    }
}
