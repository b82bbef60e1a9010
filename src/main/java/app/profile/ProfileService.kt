package app.profile

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.DELETE

/**
 * Removes the signed-in account with its vehicles, payment methods and sessions.
 */
interface ProfileService {
    @DELETE("v1/users/me")
    fun deleteAccount(): LiveData<ApiResponse<Unit>>
}
