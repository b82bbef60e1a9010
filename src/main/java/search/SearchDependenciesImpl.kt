/*
 * Gathers the services passed to its constructor and serves them through both SearchDependencies
 * and DependencyProvider.
 */
package search

import analytics.AnalyticsSender
import analytics.ErrorsReporter
import location.LocationProvider
import record.DataProvider
import record.FavoritesDataProvider
import record.HistoryDataProvider

internal class SearchDependenciesImpl(
    private val analyticsSender: AnalyticsSender,
    private val locationEngine: LocationProvider,
    override val historyDataProvider: HistoryDataProvider,
    private val favoritesDataProvider: FavoritesDataProvider,
    override val errorsReporter: ErrorsReporter,
    override val globalDataProvidersRegistry: GlobalDataProvidersRegistry
) : SearchDependencies, DependencyProvider {

    /**
     * Returns the same history provider passed in, typed as the general DataProvider that
     * SearchDependencies asks for.
     */
    override val historyProvider: DataProvider
        get() = historyDataProvider
}
