package jurisdiction

import io.parking.core.data.jurisdiction.Jurisdiction

/**
 * A plate's jurisdiction as the vehicle screens show it. A subdivision keeps its own code (e.g.
 * "NC") and its country's code; a country keeps its code and no country code.
 */
data class JurisdictionModel(val name: String, val code: String, val countryCode: String?) {

    /**
     * As the vehicle is sent: the country, and the subdivision as "US-NC".
     */
    fun toJurisdiction() = Jurisdiction(name, countryCode ?: code, countryCode?.let { "$it-$code" })

    override fun toString() = name

    companion object {
        fun of(jurisdiction: Jurisdiction): JurisdictionModel = jurisdiction.subdivision?.let {
            JurisdictionModel(jurisdiction.name, it.substringAfter("-"), jurisdiction.countryCode)
        } ?: JurisdictionModel(jurisdiction.name, jurisdiction.countryCode, null)
    }
}
