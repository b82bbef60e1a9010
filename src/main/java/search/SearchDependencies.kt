/*
 * Exposes the history data provider as a general DataProvider for search code.
 */
package search

import record.DataProvider

internal interface SearchDependencies {
    val historyProvider: DataProvider
}
