package picker

/**
 * Narrows a list to what the user types. clearText drops the filter (the text came from picking
 * an item, not from typing).
 */
interface SearchController {
    fun search(text: String, clearText: Boolean = false)
}
