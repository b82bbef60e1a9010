/*
 * Builds the app's shared objects by hand and fills the fields of the screens, activities and
 * receiver that need them. Each shared object is a lazy property, built once on first use from the
 * objects it reads, so declaration order does not matter; for example, retrofit reads tokenClient,
 * which is declared later. The Builder must be seeded with the app before build. inject then gives
 * the app a dispatching injector over the injectors map. Each map entry sets one class's fields,
 * mostly with new view models, the lazy singletons and the two navigators.
 */
package app.di

import about.AboutController
import app.payments.PaymentListController
import app.payments.CardListViewModel
import app.checkout.payment.PaymentListController as CheckoutPaymentListController
import app.checkout.payment.ZoneInfoViewModel
import app.checkout.payment.ConfirmPaymentController
import app.checkout.payment.SessionStartViewModel
import app.checkout.payment.PromptStateCoordinator
import app.checkout.payment.SelectedPaymentSharedViewModel
import app.cards.AddCardController
import app.cards.CardViewModel
import paypal.AddPaypalController
import paypal.PayPalViewModel
import app.ui.ViewModelFactory
import app.ui.payment.WalletPaymentFragment
import app.ui.payment.WalletPaymentViewModel
import app.wallet.edit.EditWalletController
import app.wallet.edit.EditWalletViewModel
import app.wallet.onboarding.WalletOnboardingController
import app.wallet.onboarding.PaymentDetailsFragment
import app.wallet.onboarding.PaymentDetailsViewModel
import rate.PaymentMethodController
import rate.AddTimeFragment
import rate.RateViewModel
import app.session.ParkingHistoryController
import app.session.SessionViewModel
import app.review.AppReviewBottomSheet
import app.review.AppReviewDialog
import app.review.AppReviewManager
import app.review.AppReviewPreferences
import app.review.AppReviewViewModel
import io.parking.core.data.auth.PCITokenRepository
import android.app.Activity
import account.AccountController
import account.AccountScreen
import androidx.fragment.app.Fragment
import app.injection.FragmentInjector
import app.injection.InjectableFragment
import findparking.FindParkingFragment
import findparking.FindParkingSharedViewModel
import findparking.NearbyZonesBottomSheetFragment
import findparking.NearbyZonesFragment
import findparking.PoiDetailFragment
import findparking.ZoneDetailBottomSheet
import currency.WalletCurrencyController
import app.country.select.CountryListController
import app.country.select.CountrySelectFragment
import app.country.select.CountryViewModel
import app.sms.SmsPreferencesService
import app.sms.SmsPreferencesFragment
import app.sms.SmsPreferencesViewModel
import jurisdiction.JurisdictionSearchController
import vehicle.VehicleEditController
import vehicle.VehicleEditViewModel
import android.content.Context
import android.content.SharedPreferences
import app.injection.ActivityInjector
import app.profile.ProfileController
import app.profile.ProfileService
import app.profile.ProfileViewModel
import app.session.active.ActiveSessionScreen
import app.session.active.ActiveSessionViewModel
import app.vehicles.VehicleListFragment
import app.vehicles.VehicleListViewModel
import support.SupportFragment
import support.SupportViewModel
import app.auth.ConfirmationViewModel
import app.auth.EnterCodeFragment
import app.coroutines.CoroutineContextProvider
import app.settings.SettingsController
import app.settings.SettingsViewModel
import help.HelpController
import app.ui.AppBaseActivity
import injectors.AuthNavigatorFactory
import injectors.NavigationModule
import injectors.ScreenNavigatorFactory
import io.parking.core.data.usersettings.UserSettingsRepository
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.scenes.splash.SplashFragment
import io.parking.core.ui.scenes.splash.SplashViewModel
import login.DefaultOnBoardingScreen
import login.EmailEntryController
import login.EmailEntryViewModel
import login.PhoneEntryController
import io.parking.core.data.session.notifications.broadcast.BootReceiver
import io.parking.core.data.session.notifications.broadcast.BootReceiver_MembersInjector
import login.LoginViewModel
import pages.PagerViewModel
import pin.ui.PinEntryController
import pin.ui.PinViewModel
import terms.TermsViewModel
import terms.accept.TermsAcceptController
import terms.accept.TermsViewModel as AcceptTermsViewModel
import app.config.AppConfig
import app.crash.CrashReporter
import app.settings.AppSettingsRepository
import app.settings.FirebaseAppSettingsProvider
import app.styleable.AppScreen
import app.ui.dialog.AppInfoProvider
import app.sms.SmsDisplayRules
import androidx.room.Room
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.parkgenius.ParkGenius.R
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.DispatchingAndroidInjector_Factory
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.jurisdiction.JurisdictionService
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.PCIPaymentService
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionManager_Factory
import io.parking.core.data.session.SessionRepository_Factory
import io.parking.core.data.session.SessionService
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.space.SpaceService
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.ZoneService
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.checkout.payment.QuoteViewModel
import findparking.FindParkingFragmentInjector
import findparking.NearbyZonesBottomSheetFragmentInjector
import findparking.NearbyZonesFragmentInjector
import findparking.PoiDetailFragmentInjector
import findparking.ZoneDataFactory
import findparking.ZoneDetailBottomSheetInjector
import parking.reducer.EntryFragment
import parking.reducer.RatePickerViewModel
import zone.detail.ZoneDetailFragment
import zone.detail.ZoneViewModel
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.vehicle.VehicleService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Provider
import preferences.SecurePreferences
import settings.LegacyUserSettings
import update.UpdateChecker

/**
 * The app's hand-written component: its singletons, and an injector for each class that has
 * injected fields. The backend's address is the base_url setting.
 */
class AppComponent private constructor(private val app: AppScreen) : ComponentInjector {

    /**
     * seedInstance must come before build; building without a seeded app fails on the lateinit
     * instance.
     */
    class Builder : ComponentInjector.Builder {
        private lateinit var instance: AppScreen

        override fun seedInstance(instance: AppScreen): Builder = apply { this.instance = instance }

        override fun build(): ComponentInjector = AppComponent(instance)
    }

    /**
     * The app itself is the context for the whole component.
     */
    val context: Context get() = app

    /**
     * This is the file name the platform uses for default shared preferences, so every object
     * built from it reads and writes one file; the secure preferences use a separate one.
     */
    val sharedPreferences: SharedPreferences by lazy { app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE) }

    /**
     * One executor set is shared by the zone, space, rate and vehicle repositories and by the
     * session manager and repository.
     */
    val appExecutors by lazy { AppExecutors() }

    /**
     * One scheduler pool is shared by the terms and app-settings repositories.
     */
    val schedulerPool by lazy { SchedulerPool() }

    /**
     * One client serves every service: the base address comes from the base_url string, which
     * Retrofit rejects unless it ends in a slash. The token client runs as an interceptor on each
     * request, Gson handles the bodies, and the LiveData call adapter factory adapts the calls.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(app.getString(R.string.base_url))
            .client(OkHttpClient.Builder().addInterceptor(tokenClient).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
    }

    /**
     * One Room database, stored in the file parking.db, backs every dao below; the space
     * repository also takes the database itself.
     */
    val parkingDb: ParkingDb by lazy { Room.databaseBuilder(app, ParkingDb::class.java, "parking.db").build() }

    /**
     * Each dao is lazy on its own, but all of them come from the one database instance.
     */
    val zoneDao by lazy { parkingDb.zoneDao() }

    val spaceDao by lazy { parkingDb.spaceDao() }

    val queryDao by lazy { parkingDb.queryDao() }

    val zoneService: ZoneService by lazy { retrofit.create(ZoneService::class.java) }

    val spaceService: SpaceService by lazy { retrofit.create(SpaceService::class.java) }

    val rateService: RateService by lazy { retrofit.create(RateService::class.java) }

    val jurisdictionService: JurisdictionService by lazy { retrofit.create(JurisdictionService::class.java) }

    val zoneRepository by lazy { ZoneRepository(appExecutors, zoneDao, zoneService) }

    /**
     * Besides its own dao and service, the space repository takes the query dao and the database.
     */
    val spaceRepository by lazy { SpaceRepository(appExecutors, spaceDao, spaceService, queryDao, parkingDb) }

    val rateRepository by lazy { RateRepository(rateService, appExecutors) }

    val jurisdictionRepository by lazy { JurisdictionRepository(jurisdictionService) }
    /**
     * One token store over the main preferences is shared by the HTTP interceptor, the auth
     * client, the user repository and the splash view model.
     */
    val tokenClient by lazy { TokenClient(sharedPreferences) }

    /**
     * The auth and user services are created from the shared Retrofit, so their calls also pass
     * through the token interceptor.
     */
    val authClient by lazy { AuthClient(retrofit.create(AuthService::class.java), tokenClient) }

    val userRepository by lazy { UserRepository(retrofit.create(UserService::class.java), tokenClient) }

    val termsRepository by lazy { TermsAndConditionsRepository(retrofit.create(TermsAndConditionsService::class.java), schedulerPool) }

    /**
     * The user settings provider, the legacy user settings and the user settings repository all
     * read the main preferences file.
     */
    val userSettingsProvider by lazy { UserSettingsProvider(sharedPreferences) }

    val legacyUserSettings by lazy { LegacyUserSettings(sharedPreferences) }

    /**
     * This store is kept in its own preferences file, apart from the main one.
     */
    val securePreferences by lazy { SecurePreferences(app.getSharedPreferences(app.packageName + "_secure", Context.MODE_PRIVATE)) }

    val updateChecker by lazy { UpdateChecker(app) }

    /**
     * One crash reporter, used only by the email entry view model.
     */
    val crashReporter by lazy { CrashReporter() }

    val appConfig by lazy { AppConfig(app) }

    /**
     * The card, quote, wallet and PCI payment repositories each wrap their own service created
     * from the shared Retrofit.
     */
    val cardRepository by lazy { CardRepository(retrofit.create(CardService::class.java)) }

    val quoteRepository by lazy { QuoteRepository(retrofit.create(QuoteService::class.java)) }

    val walletRepository by lazy { WalletRepository(retrofit.create(WalletService::class.java)) }

    val pciPaymentRepository by lazy { PCIPaymentRepository(retrofit.create(PCIPaymentService::class.java)) }
    val vehicleDao by lazy { parkingDb.vehicleDao() }

    val sessionDao by lazy { parkingDb.sessionDao() }

    /**
     * Vehicles combine the executors, the local dao and the remote service.
     */
    val vehicleRepository by lazy { VehicleRepository(appExecutors, vehicleDao, retrofit.create(VehicleService::class.java)) }

    val sessionService: SessionService by lazy { retrofit.create(SessionService::class.java) }

    val sessionManager by lazy { SessionManager_Factory.newInstance(appExecutors, sessionService, sessionDao) }

    /**
     * The session manager and repository come from the generated factories' newInstance. The
     * repository also receives the manager, so both use the same session dao and service.
     */
    val sessionRepository by lazy { SessionRepository_Factory.newInstance(appExecutors, sessionDao, sessionService, sessionManager, app) }

    /**
     * One instance is shared by the SMS preferences view model and the confirm screen's prompt
     * coordinator.
     */
    val smsDisplayRules by lazy { SmsDisplayRules(sharedPreferences) }

    /** Builds the checkout's shared payment state for the screens that ask the factory. */
    val viewModelFactory by lazy {
        // The provider builds a new view model on each call, with a new PCI token repository over
        // the main preferences.
        ViewModelFactory(mapOf(SelectedPaymentSharedViewModel::class.java to Provider<ViewModel> {
            SelectedPaymentSharedViewModel(userRepository, PCITokenRepository(sharedPreferences), pciPaymentRepository)
        }))
    }

    val appReviewPreferences by lazy { AppReviewPreferences(sharedPreferences) }

    /**
     * The review manager is built from the review preferences and app info drawn from the app.
     */
    val appReviewManager by lazy { AppReviewManager(appReviewPreferences, AppInfoProvider(app)) }

    /** The remote settings; Firebase starts here from the app's google_app_id. */
    val remoteConfig: FirebaseRemoteConfig by lazy {
        // getInstance reads the default Firebase app, so the app is started here only if none
        // exists; starting the default app twice would throw.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        FirebaseRemoteConfig.getInstance()
    }

    /**
     * App settings read the remote settings through the Firebase provider and run on the scheduler
     * pool.
     */
    val appSettingsRepository by lazy { AppSettingsRepository(schedulerPool, FirebaseAppSettingsProvider(remoteConfig)) }

    val navigationModule by lazy { NavigationModule() }

    /**
     * Both navigators come from the same navigation module instance.
     */
    val authNavigator by lazy { AuthNavigatorFactory.provideAuthNavigator(navigationModule) }

    val screenNavigator by lazy { ScreenNavigatorFactory.provideScreenNavigator(navigationModule) }

    val coroutineContextProvider by lazy { CoroutineContextProvider() }

    /**
     * User settings also live in the main preferences file.
     */
    val userSettingsRepository by lazy { UserSettingsRepository(sharedPreferences) }

    /**
     * Builds a new terms view model on every call, so PinEntryController, TermsAcceptController
     * and ProfileController each get their own instance.
     */
    private fun acceptTermsViewModel() = AcceptTermsViewModel(termsRepository, coroutineContextProvider, sharedPreferences, appConfig)

    /**
     * Built once, on first use, from the injectors map; the fragment and activity helpers pass
     * this same injector on.
     */
    private val androidInjector: DispatchingAndroidInjector<Any> by lazy {
        DispatchingAndroidInjector_Factory.newInstance<Any>(injectors(), emptyMap())
    }

    /**
     * The app receives the dispatching injector here; nothing else is set on it.
     */
    override fun inject(instance: AppScreen) {
        instance.androidInjector = androidInjector
    }

    /**
     * One entry per injected class: its injector sets the class's fields.
     */
    private fun injectors(): Map<Class<*>, Provider<AndroidInjector.Factory<*>>> = mapOf(
        injector<SplashActivity> { activity(it) },
        injector<SplashFragment> {
            // Like every view model below that does not come from a view-model store, this one is
            // built new on each injection.
            it.splashViewModel = SplashViewModel(appSettingsRepository, termsRepository, updateChecker, authClient, userRepository, tokenClient, securePreferences)
            it.navigator = authNavigator
        },
        injector<OnBoardingActivity> {
            // activity(it) runs first, so the activity has the app injector and the preferences
            // before its own fields are set.
            activity(it)
            it.navigationHandler = authNavigator
            it.onBoardingViewModel = LoginViewModel(authClient, legacyUserSettings, userSettingsProvider, userRepository, appConfig)
            it.userSettings = userSettingsProvider
            it.preferences = appConfig
        },
        injector<MainActivity> {
            activity(it)
            it.preferences = appConfig
            it.mainNavigationEventHandler = screenNavigator
            it.viewModel = TermsViewModel(userRepository, termsRepository)
        },
        injector<PagerActivity> {
            activity(it)
            it.mainNavigationEventHandler = screenNavigator
            // The pager's view model reads app settings and the auth client.
            it.viewModel = PagerViewModel(appSettingsRepository, authClient)
        },
        injector<ControllerActivity> {
            activity(it)
            it.mainNavigationEventHandler = screenNavigator
            // ControllerActivity is the only activity given both navigators.
            it.onBoardingNavigationEventHandler = authNavigator
        },
        injector<DefaultOnBoardingScreen> {
            it.navigationEventHandler = authNavigator
            it.preferences = appConfig
            it.userSettings = userSettingsProvider
        },
        injector<PhoneEntryController> {
            // Phone entry uses the auth client directly and gets no view model.
            it.authClient = authClient
            it.userSettings = userSettingsProvider
            it.navigationEventHandler = authNavigator
        },
        injector<EmailEntryController> {
            it.viewModel = EmailEntryViewModel(authClient, userSettingsProvider, appConfig, crashReporter)
            it.navigationEventHandler = authNavigator
        },
        injector<EnterCodeFragment> {
            it.viewModel = ConfirmationViewModel(6, 6, authClient)
            it.navigationEventHandler = authNavigator
        },
        injector<PinEntryController> {
            it.viewModel = PinViewModel(authClient, 4)
            it.termsViewModel = acceptTermsViewModel()
            it.navigationEventHandler = authNavigator
            it.preferences = appConfig
        },
        injector<TermsAcceptController> {
            // This screen gets its own terms view model and uses the screen navigator rather than
            // the auth navigator.
            it.viewModel = acceptTermsViewModel()
            it.navigationEventHandler = screenNavigator
        },
        injector<ActiveSessionScreen> {
            // PaymentMethodController builds its active-session model with the same arguments, but
            // as a separate instance.
            it.viewModel = ActiveSessionViewModel(sessionRepository, quoteRepository, appConfig, zoneRepository, appSettingsRepository, coroutineContextProvider, app)
        },
        injector<AccountScreen> { fragment(it) },
        injector<ProfileController> {
            // The profile service is created from the shared Retrofit on each injection.
            it.viewModel = ProfileViewModel(userRepository, cardRepository, retrofit.create(ProfileService::class.java), authClient, appConfig)
            it.termsViewModel = acceptTermsViewModel()
            it.mainNavigationHandler = screenNavigator
            it.onBoardingNavigationEventHandler = authNavigator
        },
        injector<VehicleListFragment> {
            it.viewModel = VehicleListViewModel(vehicleRepository)
            it.navigationHandler = screenNavigator
        },
        injector<SupportFragment> {
            it.viewModel = SupportViewModel(appSettingsRepository, termsRepository)
            it.navigationEventHandler = screenNavigator
        },
        injector<SettingsController> {
            it.viewModel = SettingsViewModel(userSettingsRepository)
            it.mainNavigationEventHandler = screenNavigator
        },
        injector<HelpController> {
            // Help reads the app settings and user settings repositories directly, with no view
            // model.
            it.settingsRepository = appSettingsRepository
            it.userSettingsRepository = userSettingsRepository
        },
        injector<ZoneDetailFragment> { it.viewModel = ZoneViewModel(zoneRepository) },
        injector<FindParkingFragment> { fragment(it); FindParkingFragmentInjector(Provider { findParkingViewModel(it) }, Provider { screenNavigator }).injectMembers(it) },
        injector<NearbyZonesBottomSheetFragment> { fragment(it); NearbyZonesBottomSheetFragmentInjector(Provider { findParkingViewModel(it) }, Provider { screenNavigator }).injectMembers(it) },
        injector<NearbyZonesFragment> { fragment(it); NearbyZonesFragmentInjector(Provider { findParkingViewModel(it) }, Provider { screenNavigator }).injectMembers(it) },
        injector<ZoneDetailBottomSheet> { fragment(it); ZoneDetailBottomSheetInjector(Provider { findParkingViewModel(it) }, Provider { screenNavigator }).injectMembers(it) },
        injector<PoiDetailFragment> { fragment(it); PoiDetailFragmentInjector(Provider { findParkingViewModel(it) }, Provider { screenNavigator }).injectMembers(it) },
        injector<EntryFragment> {
            // The rate picker takes twelve dependencies, all of them lazy singletons of this
            // component.
            it.viewModel = RatePickerViewModel(zoneRepository, vehicleRepository, spaceRepository, rateRepository, quoteRepository, appConfig,
                sessionRepository, userSettingsProvider, userRepository, cardRepository, appSettingsRepository, coroutineContextProvider)
            // it.activity must be a FragmentActivity when this runs; a null activity fails the
            // cast in quoteViewModel.
            it.confirmPaymentSharedViewModel = quoteViewModel(it.activity)
            it.mainNavigationEventHandler = screenNavigator
            it.sharedPreferences = sharedPreferences
            it.preferences = appConfig
        },
        injector<VehicleEditController> { it.viewModel = VehicleEditViewModel(vehicleRepository) },
        injector<JurisdictionSearchController> { it.repository = vehicleRepository },
        injector<CountryListController> { it.viewModel = CountryViewModel(jurisdictionRepository, appSettingsRepository) },
        injector<CountrySelectFragment> { it.viewModel = CountryViewModel(jurisdictionRepository, appSettingsRepository) },
        injector<SmsPreferencesFragment> {
            // The SMS preferences service is created from the shared Retrofit on each injection
            // and is paired with the shared display rules.
            it.viewModel = SmsPreferencesViewModel(retrofit.create(SmsPreferencesService::class.java), userRepository, appConfig, smsDisplayRules)
        },
        injector<AboutController> { it.settingsRepository = appSettingsRepository },
        injector<AccountController> { it.userRepository = userRepository },
        injector<PaymentListController> {
            it.viewModel = CardListViewModel(coroutineContextProvider, cardRepository, userRepository, walletRepository, appSettingsRepository)
            it.navigationHandler = screenNavigator
            // Every payment screen receives the same checkout factory instance.
            it.viewModelFactory = viewModelFactory
        },
        injector<CheckoutPaymentListController> {
            it.viewModelFactory = viewModelFactory
            it.navigationHandler = screenNavigator
            it.viewModel = ZoneInfoViewModel(zoneRepository, cardRepository, walletRepository, userRepository)
        },
        injector<AddCardController> {
            // Adding a card gets both navigators plus the shared checkout factory.
            it.viewModel = CardViewModel(cardRepository, appConfig)
            it.viewModelFactory = viewModelFactory
            it.onBoardingNavigationEventHandler = authNavigator
            it.mainNavigationEventHandler = screenNavigator
        },
        injector<AddPaypalController> {
            it.mainNavigationEventHandler = screenNavigator
            it.viewModel = PayPalViewModel(userRepository)
            it.viewModelFactory = viewModelFactory
        },
        injector<WalletPaymentFragment> {
            // WalletOnboardingController gets a view model built from the same arguments, but as a
            // separate instance.
            it.viewModel = WalletPaymentViewModel(quoteRepository, walletRepository, cardRepository, userRepository, userSettingsProvider, appSettingsRepository)
            it.viewModelFactory = viewModelFactory
            it.navigationHandler = screenNavigator
        },
        injector<EditWalletController> {
            // Unlike the other wallet screens, the wallet editor gets no checkout factory.
            it.viewModel = EditWalletViewModel(walletRepository, cardRepository, appSettingsRepository, userSettingsProvider)
            it.navHandler = screenNavigator
        },
        injector<WalletOnboardingController> {
            it.viewModel = WalletPaymentViewModel(quoteRepository, walletRepository, cardRepository, userRepository, userSettingsProvider, appSettingsRepository)
            it.viewModelFactory = viewModelFactory
            it.navigationHandler = screenNavigator
            // Wallet onboarding also receives the auth navigator.
            it.onBoardingNavigationEventHandler = authNavigator
        },
        injector<PaymentDetailsFragment> {
            it.viewModelFactory = viewModelFactory
            it.onBoardingNavigationEventHandler = authNavigator
            it.userSettings = userSettingsProvider
            it.viewModel = PaymentDetailsViewModel(userRepository, walletRepository)
        },
        injector<ConfirmPaymentController> {
            it.viewModelFactory = viewModelFactory
            // As with EntryFragment, it.activity must be a FragmentActivity when this runs.
            it.confirmPaymentSharedViewModel = quoteViewModel(it.activity)
            // The session start model gets a new prompt coordinator, built from the shared SMS
            // rules and a new review view model.
            it.viewModel = SessionStartViewModel(quoteRepository, cardRepository, sessionRepository, walletRepository, userRepository, userSettingsProvider,
                PromptStateCoordinator(smsDisplayRules, AppReviewViewModel(appReviewPreferences, sessionRepository, userRepository, appSettingsRepository)))
            it.operatorPreferences = appConfig
            it.sharedPreferences = sharedPreferences
            it.mainNavigationEventHandler = screenNavigator
        },
        injector<PaymentMethodController> {
            it.mainNavigationEventHandler = screenNavigator
            // rateViewModel builds a new instance here and another for AddTimeFragment; the two
            // screens share only the activity's quote view model.
            it.viewModel = rateViewModel()
            it.activeSessionViewModel = ActiveSessionViewModel(sessionRepository, quoteRepository, appConfig, zoneRepository, appSettingsRepository, coroutineContextProvider, app)
            it.confirmPaymentSharedViewModel = quoteViewModel(it.activity)
            it.sharedPreferences = sharedPreferences
        },
        injector<AddTimeFragment> {
            it.screenNavigator = screenNavigator
            it.viewModel = rateViewModel()
            it.confirmPaymentSharedViewModel = quoteViewModel(it.activity)
        },
        injector<ParkingHistoryController> {
            it.viewModel = SessionViewModel(sessionRepository, userRepository, quoteRepository, walletRepository, appSettingsRepository, appConfig)
            // The history screen receives the session repository both inside its view model and
            // directly.
            it.sessionRepository = sessionRepository
        },
        injector<AppReviewBottomSheet> {
            // The one review manager is set as the view model of both review screens.
            it.viewModel = appReviewManager
            it.navigator = screenNavigator
        },
        injector<AppReviewDialog> {
            fragment(it)
            // Unlike the bottom sheet, the dialog receives the app injector first.
            it.viewModel = appReviewManager
            it.navigator = screenNavigator
        },
        injector<WalletCurrencyController> { it.sessionRepository = sessionRepository },
        injector<BootReceiver>(BootReceiver_MembersInjector.create { sharedPreferences }::injectMembers),
    )

    /**
     * A fragment gets the app's injector (for its child fragments), then its own fields.
     */
    private fun fragment(instance: InjectableFragment) {
        // AccountScreen, the five find-parking screens and AppReviewDialog call this before their
        // own fields are set; the other entries skip it.
        FragmentInjector.injectMembers(instance, androidInjector)
    }

    /**
     * The find-parking screens (the map, its sheets and list) share one view model per activity.
     */
    private fun findParkingViewModel(fragment: Fragment): FindParkingSharedViewModel =
        ViewModelProvider(fragment.requireActivity(), object : ViewModelProvider.Factory {
            // The store belongs to the fragment's activity, so this factory runs only for the
            // first of those screens in an activity, and later calls return the stored model. It
            // ignores modelClass and casts what ZoneDataFactory.newInstance returns.
            // requireActivity throws if the fragment is not attached when the provider runs.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ZoneDataFactory.newInstance(zoneRepository, appConfig, appSettingsRepository, coroutineContextProvider) as T
        })[FindParkingSharedViewModel::class.java]

    /**
     * The quote a screen asks for, shared by the screens of one activity (rate, payment, confirm).
     */
    private fun quoteViewModel(activity: Activity?): QuoteViewModel =
        ViewModelProvider(activity as FragmentActivity)[QuoteViewModel::class.java]

    /**
     * Each call builds a new rate view model, one per injection of PaymentMethodController or
     * AddTimeFragment.
     */
    private fun rateViewModel() = RateViewModel(rateRepository, quoteRepository, sessionRepository, appSettingsRepository, appConfig)

    /**
     * Keys the entry by T's class. The provider makes a new factory on each get, and the injector
     * that factory creates runs inject on the instance it is given.
     */
    private inline fun <reified T : Any> injector(crossinline inject: (T) -> Unit): Pair<Class<*>, Provider<AndroidInjector.Factory<*>>> =
        T::class.java to Provider { AndroidInjector.Factory<T> { AndroidInjector { instance -> inject(instance) } } }

    /**
     * Every activity gets the app's injector, then its own fields.
     */
    private fun activity(instance: AppBaseActivity) {
        // The app injector is handed on first and the main preferences second; each activity entry
        // sets its own fields only after this call.
        ActivityInjector.injectMembers(instance, androidInjector)
        instance.sharedPreferences = sharedPreferences
    }
}
