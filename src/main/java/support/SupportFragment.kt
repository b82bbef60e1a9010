/*
 * Shows the support screen: a list of FAQ, terms, privacy and optionally contact-us entries, and
 * routes each tap to the matching screen. setupView builds a SupportMenuAdapter and subscribes to
 * its throttled clicks, which handleMenuClick turns into the Support SDK's FAQ or conversation
 * screen, or into a document screen on the router. Whether contact-us appears comes from app
 * settings, and SupportViewModel keeps that answer in contactUsEnabled so a recreated view builds
 * the adapter with it directly instead of observing settings again. Terms and privacy taps use the
 * documents loaded by the repository and fall back to bundled HTML pages.
 */
package support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.settings.AppSettings
import app.ui.PaymentScreenController
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.helpshift.support.ApiConfig
import com.helpshift.support.Support
import com.parkgenius.ParkGenius.R
import documents.SearchController
import extensions.addDisposable
import extensions.withTransition
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import javax.inject.Inject
import kotlinx.android.synthetic.main.view_support.view.*
import navigation.ScreenNavigator
import support.SupportMenuAdapter.SupportEventType
import tracking.ScreenTracker

class SupportFragment : PaymentScreenController() {
    @Inject
    lateinit var viewModel: SupportViewModel

    @Inject
    lateinit var navigationEventHandler: ScreenNavigator

    override fun getScreenName() = "support"

    /**
     * Replaced in each setupView. The settings callback appends contact-us through it, and while
     * it is null that append is skipped, though the flag is still stored on the view model.
     */
    private var adapter: SupportMenuAdapter? = null

    private fun onTermsResource(termsResource: Resource<List<TermsAndConditions>>) {
    }

    private val settingsObserver = Observer<Resource<AppSettings>> { resource: Resource<AppSettings>? -> resource!!.let { onSettingsResource(it) } }
    /**
     * Null content is ignored and no screen is pushed.
     */
    private fun openDocument(content: String?) {
        content?.let {
            val documentController = SearchController.newInstance(content = it)
            val transaction = RouterTransaction.with(documentController)
            router.pushController(transaction.withTransition())
        }
    }

    /**
     * Only a SUCCESS carrying data has any effect, and loading or error results are ignored.
     * Example: with the three default entries and contact-us enabled, the flag becomes true and
     * contact-us is appended as the fourth row.
     */
    private fun onSettingsResource(settingsResource: Resource<AppSettings>) {
        when(settingsResource.status) {
            Status.SUCCESS -> {
                settingsResource.data?.let {
                    // Stored first, so a later setupView sees a non-null flag and builds the
                    // adapter from it without observing settings again.
                    viewModel.contactUsEnabled = it.isHelpshiftContactUsEnabled
                    if(it.isHelpshiftContactUsEnabled) {
                        adapter?.let { currentAdapter ->
                            val adapterList = currentAdapter.menuItems
                            adapterList.add(currentAdapter.contactUsItem)
                            currentAdapter.menuItems = adapterList
                            currentAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_support, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val collapsingToolbarLayout = view.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        collapsingToolbarLayout.title = activity?.getString(R.string.support)
        val toolbar = view.appBarLayout.findViewById<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)
        setupView(view)

    }

    private fun setupView(view: View) {
        // Settings decide whether the contact-us entry is shown; observe them until that is known
        if(viewModel.contactUsEnabled == null) {
            reObserve(viewModel.appSettingsLiveData, this, settingsObserver)
        }
        reObserve(viewModel.termsDocuments, this) { resource -> onTermsResource(resource) }
        // A contactUsEnabled of null (not yet loaded) or false gives three rows, and true gives
        // four. When it was null, settingsObserver appends the row once settings succeed.
        adapter = SupportMenuAdapter(activity as Context, viewModel.contactUsEnabled)
        val layoutManager = LinearLayoutManager(activity)
        view.recyclerView.layoutManager = layoutManager
        view.recyclerView.adapter = adapter

        // Settings are read from the LiveData at tap time, not at setup, so a tap before settings
        // arrive passes null. The subscription is held in disposables, and stream errors are only
        // printed.
        disposables.addDisposable(adapter?.clicks?.subscribe({ handleMenuClick(viewModel.appSettingsLiveData.value?.data, it) },{ logError(it) }))
    }



    private fun handleMenuClick(appSettings: AppSettings?, eventType: SupportEventType?) {
        val loadedDocuments = viewModel.termsDocuments.value?.data
        when(eventType) {
            SupportMenuAdapter.SupportEventType.FAQ -> {
                // Missing settings count as enabled: null or true gives ALWAYS, and only an
                // explicit false gives NEVER.
                val event = if (appSettings?.isHelpshiftContactUsEnabled != false)
                    Support.EnableContactUs.ALWAYS
                else
                    Support.EnableContactUs.NEVER
                val config = ApiConfig.Builder()
                        .setEnableContactUs(event)
                        .build()
                analytics.logEvent("account_faq")
                Support.showFAQs(activity!!, config)
                // Replaces the transition of the FAQ screen just started with the slide-in and
                // slide-out animations.
                activity?.overridePendingTransition(R.anim.hs__slide_in_from_right, R.anim.hs__slide_out_to_right)
            }
            SupportMenuAdapter.SupportEventType.TERMS -> {
                analytics.logEvent("account_terms_selected")
                // Matches the type string exactly, and the order of the loaded list decides which
                // match is used.
                val termsDocuments = loadedDocuments?.let {
                    ArrayList(it.filter { terms ->
                        terms.type == "Terms of Service"
                    })
                }
                // Fall back to the bundled page when no such document was loaded
                if(termsDocuments != null && termsDocuments.isEmpty()) {
                    navigationEventHandler.pushDocument(router, "terms.html")
                } else {
                    // Reached either with a non-empty list, whose first document is opened, or
                    // with null when no documents have loaded, in which case no screen opens.
                    val document = termsDocuments.let {
                        it?.firstOrNull()
                    }

                    document?.let {
                        openDocument(document.content)
                    }
                }

            }
            SupportMenuAdapter.SupportEventType.PRIVACY -> {
                analytics.logEvent("account_privacy_policy_selected")
                val privacyDocuments = loadedDocuments?.let {
                    ArrayList(it.filter { terms ->
                        terms.type == "Privacy Policy"
                    })
                }
                // Same three cases as terms: an empty list opens privacy.html, a non-empty list
                // opens its first match, and documents not yet loaded open nothing.
                if(privacyDocuments != null && privacyDocuments.isEmpty()) {
                    navigationEventHandler.pushDocument(router, "privacy.html")
                } else {
                    val document = privacyDocuments.let {
                        it?.firstOrNull()
                    }

                    document?.let {
                        openDocument(document.content)
                    }
                }

            }
            SupportMenuAdapter.SupportEventType.CONTACT_US -> {
                analytics.logEvent("account_contact_us")
                // This is only reachable when the adapter lists the contact-us row.
                Support.showConversation(activity)
            }
            null -> {}
        }
    }

    private fun logError(e: Throwable) {
        e.printStackTrace()
    }
}
