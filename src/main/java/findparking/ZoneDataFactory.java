/*
 * Dagger factory that creates a FindParkingSharedViewModel. get() pulls one value from each of its
 * four providers and passes them to newInstance, which calls the view model constructor. Field
 * names follow their own labels rather than their types: settingsProvider supplies AppConfig,
 * gatewayProvider supplies AppSettingsRepository, and sessionProvider supplies
 * CoroutineContextProvider. newInstance is static, so code holding the four dependencies can build
 * the view model without providers.
 */
package findparking;

import app.config.AppConfig;

import app.settings.AppSettingsRepository;

import dagger.internal.Factory;

import io.parking.core.data.zone.ZoneRepository;

import app.coroutines.CoroutineContextProvider;

import javax.inject.Provider;

public final class ZoneDataFactory implements Factory<FindParkingSharedViewModel> {
    private final Provider<ZoneRepository> zoneRepositoryProvider;
    private final Provider<AppConfig> settingsProvider;
    private final Provider<AppSettingsRepository> gatewayProvider;
    private final Provider<CoroutineContextProvider> sessionProvider;
    public ZoneDataFactory(Provider<ZoneRepository> zoneRepositoryProvider,
                              Provider<AppConfig> settingsProvider,
                              Provider<AppSettingsRepository> gatewayProvider,
                              Provider<CoroutineContextProvider> sessionProvider) {
        this.zoneRepositoryProvider = zoneRepositoryProvider;
        this.settingsProvider = settingsProvider;
        this.gatewayProvider = gatewayProvider;
        this.sessionProvider = sessionProvider;
    }

    public static ZoneDataFactory create(Provider<ZoneRepository> zoneRepositoryProvider, Provider<AppConfig> settingsProvider,Provider<AppSettingsRepository> gatewayProvider, Provider<CoroutineContextProvider> sessionProvider) {
        return new ZoneDataFactory(zoneRepositoryProvider, settingsProvider, gatewayProvider, sessionProvider);
    }

    public static FindParkingSharedViewModel newInstance(ZoneRepository zoneRepository, AppConfig settings, AppSettingsRepository gateway, CoroutineContextProvider session) {
        // Argument order follows the constructor: repository, config, settings repository,
        // coroutine context provider; all four types differ, so a swap fails to compile.
        return new FindParkingSharedViewModel(zoneRepository, settings, gateway, session);
    }

    @Override
    public FindParkingSharedViewModel get() {
        // Nothing is cached here, so two get() calls build two separate view models, each with
        // freshly fetched dependencies.
        return newInstance(zoneRepositoryProvider.get(), settingsProvider.get(), gatewayProvider.get(), sessionProvider.get());
    }
}
