package findparking;

import app.config.AppConfig;

import app.settings2.AppSettingsRepository;

import factories.InstanceFactory;

import io.parking.core.data.zone.ZoneRepository;

import coroutines.CoroutineContextProvider;

import providers.InstanceProvider;

/**
 * Holds providers, not instances. Each get() builds a new view model from whatever the four
 * providers return at that moment.
 */
public final class ZoneDataFactory implements InstanceFactory<FindParkingSharedViewModel> {
    private final InstanceProvider<ZoneRepository> zoneRepositoryProvider;
    private final InstanceProvider<AppConfig> settingsProvider;
    private final InstanceProvider<AppSettingsRepository> gatewayProvider;
    private final InstanceProvider<CoroutineContextProvider> sessionProvider;
    public ZoneDataFactory(InstanceProvider<ZoneRepository> zoneRepositoryProvider,
                              InstanceProvider<AppConfig> settingsProvider,
                              InstanceProvider<AppSettingsRepository> gatewayProvider,
                              InstanceProvider<CoroutineContextProvider> sessionProvider) {
        this.zoneRepositoryProvider = zoneRepositoryProvider;
        this.settingsProvider = settingsProvider;
        this.gatewayProvider = gatewayProvider;
        this.sessionProvider = sessionProvider;
    }

    /**
     * The static create mirrors the constructor, and newInstance lets callers that already hold
     * the four dependencies skip the providers.
     */
    public static ZoneDataFactory create(InstanceProvider<ZoneRepository> zoneRepositoryProvider, InstanceProvider<AppConfig> settingsProvider,InstanceProvider<AppSettingsRepository> gatewayProvider, InstanceProvider<CoroutineContextProvider> sessionProvider) {
        return new ZoneDataFactory(zoneRepositoryProvider, settingsProvider, gatewayProvider, sessionProvider);
    }

    public static FindParkingSharedViewModel newInstance(ZoneRepository zoneRepository, AppConfig settings, AppSettingsRepository gateway, CoroutineContextProvider session) {
        return new FindParkingSharedViewModel(zoneRepository, settings, gateway, session);
    }

    @Override
    public FindParkingSharedViewModel get() {
        // Providers are read in constructor-argument order. Each provider's own scoping decides
        // whether a shared instance comes back.
        return newInstance(zoneRepositoryProvider.get(), settingsProvider.get(), gatewayProvider.get(), sessionProvider.get());
    }
}
