package io.parking.core.data.termsconditions

/**
 * A legal document the user accepts: its type ("Terms of Service", "Privacy Policy"), version and
 * HTML content; acceptedAt is 0 while not accepted.
 */
data class TermsAndConditions(
    val id: String,
    val locale: String,
    val type: String,
    val version: String,
    val acceptedAt: Long,
    val revision: Long,
    val title: String,
    val lastUpdated: Long,
    val content: String? = null
)
