/*
 * Gives search code within the module the history, errors reporter and provider registry.
 */
package search

import analytics.ErrorsReporter
import record.HistoryDataProvider

internal interface DependencyProvider {
    val historyDataProvider: HistoryDataProvider
    val errorsReporter: ErrorsReporter
    val globalDataProvidersRegistry: GlobalDataProvidersRegistry
}
