/*
 * Retrofit endpoints that read and replace the signed-in user's SMS preferences at one path. Both
 * calls return the server's copy as LiveData, and Gson maps the fields to their snake_case JSON
 * names.
 */
package app.sms

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

/**
 * The user's SMS receipts and reminders: the number they go to and whether each is on.
 */
interface SmsPreferencesService {
    @GET("v1/users/me/sms_preferences")
    fun get(): LiveData<ApiResponse<SmsPreferences>>

    @PUT("v1/users/me/sms_preferences")
    fun update(@Body preferences: SmsPreferences): LiveData<ApiResponse<SmsPreferences>>

    /**
     * sessionId defaults to null, so a body built without one sends no session. The view model
     * passes its own id, which stays null until one is set.
     */
    data class SmsPreferences(
        @SerializedName("phone") val phone: String?,
        @SerializedName("country_code") val countryCode: String?,
        @SerializedName("receipts_enabled") val receiptsEnabled: Boolean,
        @SerializedName("reminders_enabled") val remindersEnabled: Boolean,
        @SerializedName("session_id") val sessionId: Long? = null
    )
}
