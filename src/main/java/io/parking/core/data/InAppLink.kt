package io.parking.core.data

/**
 * Remote setting in_app_links_json: a titled link the app offers.
 */
data class InAppLink(val title: String? = null, val url: String? = null)
