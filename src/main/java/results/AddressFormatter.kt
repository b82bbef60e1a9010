package results

/**
 * The address of a search answer, as one line.
 */
data class AddressFormatter(private val address: String) {
    fun format(): String = address
}
