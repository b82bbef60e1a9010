package search

import java.util.Locale

/**
 * The language of search answers.
 */
class RequestContextProvider {
    fun language(): String = Locale.getDefault().language
}
