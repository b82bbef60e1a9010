/*
 * Drives the sign-in documents flow: it shows either one combined terms-and-privacy screen or
 * separate terms and privacy review screens, and records acceptance before moving on. The screen
 * value in TermsViewModel's live data picks which scene layout is swapped into sceneRoot. onAttach
 * seeds default documents, then observes the repository list, which replaces documentList and
 * rebinds the accept button and document links. On the review screens the accept button stays
 * disabled until the web view reaches the end of the document. Accepting terms may lead on to the
 * privacy screen; the final accept either opens a get-started screen or sends the document ids and
 * launches the pager.
 */
package terms.accept

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.transition.Scene
import app.config.LoginType
import app.ui.PaymentScreenController
import com.bluelinelabs.conductor.RouterTransaction
import com.jakewharton.rxbinding2.view.clicks
import common.TransitionHelper
import com.parkgenius.ParkGenius.R
import documents.SearchController
import extensions.transitionTo
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.disposables.Disposable
import java.io.IOException
import javax.inject.Inject
import login.DefaultOnBoardingScreen
import login.EmailEntryController
import navigation.ScreenNavigator
import tracking.ScreenTracker
import timber.log.Timber
import util.LanguagePreferenceReader

class TermsAcceptController(args: Bundle) : PaymentScreenController(args) {
    override fun getScreenName() = "login_terms_and_conditions"

    /**
     * Holds the accept-button click stream; it is disposed before each rebind and on detach so
     * only one click handler is live at a time.
     */
    private var clickSubscription: Disposable? = null

    @Inject
    lateinit var viewModel: TermsViewModel

    @Inject
    lateinit var navigationEventHandler: ScreenNavigator

    /**
     * Only Downwards is defined; its positive value asks canScrollVertically about scrolling
     * toward the bottom of the content.
     */
    private enum class ScrollDirection(val direction: Int) {
        Downwards(1)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_document_accept, container, false)
    }

    /**
     * Acts only on the privacy screen, where it clears the stored terms acceptance and returns to
     * the terms screen, so the terms must be accepted again; on the other screens this does
     * nothing.
     */
    override fun navigateBack() {
        if (viewModel.viewStateLiveData.value?.screen == Screen.PRIVACY_POLICY_SCREEN) {
            LanguagePreferenceReader(viewModel.sharedPreferences).setTermsAccepted(false)
            viewModel.showTermsAndConditions()
        }
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        // Ties the observer to this controller's lifecycle; every later screen change in the view
        // model swaps the scene through onViewStateChanged.
        viewModel.viewStateLiveData.observe(this, viewStateObserver)
    }

    private val viewStateObserver = Observer<TermsViewModel.DocumentAcceptViewState> { onViewStateChanged(it) }

    private fun onViewStateChanged(viewState: TermsViewModel.DocumentAcceptViewState) {
        when (viewState.screen) {
            Screen.DEFAULT_DOCUMENTS_SCREEN -> {
                val scene = createScene(R.layout.view_terms_privacy)
                scene.transitionTo(activity, null)
            }
            Screen.TERMS_AND_CONDITIONS_SCREEN -> {
                // The toolbar is hidden for terms and shown for privacy, the one screen where
                // navigateBack acts.
                view?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
                val scene = createScene(R.layout.view_terms_review)
                // The enter action runs once the new layout is in place, so the lookups in
                // showTermsReview find the scene's own views.
                scene.setEnterAction { showTermsReview() }
                scene.transitionTo(activity, null)
            }
            Screen.PRIVACY_POLICY_SCREEN -> {
                view?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.VISIBLE
                val scene = createScene(R.layout.view_privacy_review)
                scene.setEnterAction { showPrivacyReview() }
                scene.transitionTo(activity, null)
            }
        }
    }

    private fun showTermsReview() {
        view?.findViewById<TextView>(R.id.toolbarText)?.setText(R.string.terms_of_use)
        view?.findViewById<LoadingButton>(R.id.loadingButton)?.buttonText = getStringOrEmpty(R.string.button_text_accept_terms)
        // Starts disabled; onScrollChanged enables it once the end of the document is reached.
        view?.findViewById<LoadingButton>(R.id.loadingButton)?.isEnabled = false
        loadDocument("Terms of Service", "terms.html")
    }

    private fun showPrivacyReview() {
        view?.findViewById<TextView>(R.id.toolbarText)?.setText(R.string.privacy_policy)
        view?.findViewById<LoadingButton>(R.id.loadingButton)?.buttonText = getStringOrEmpty(R.string.button_text_accept_privacy)
        view?.findViewById<LoadingButton>(R.id.loadingButton)?.isEnabled = false
        loadDocument("Privacy Policy", "privacy.html")
    }

    private fun createScene(layoutId: Int): Scene {
        // The cast throws if the view is gone and activity!! throws without an activity, so this
        // needs an attached controller.
        val sceneRoot = view?.findViewById(R.id.sceneRoot) as ViewGroup
        return Scene.getSceneForLayout(sceneRoot, layoutId, activity!!)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        bindToolbar(toolbar, true)
        toolbar.visibility = View.GONE

        // Appends two default entries on each attach; they stay in use until the repository emits
        // a non-empty list.
        viewModel.addDefaultDocuments(view)
        viewModel.documents.reObserve(this) { result ->
            onDocumentsLoaded(view, toolbar, result)
        }
    }

    private fun onDocumentsLoaded(view: View, toolbar: Toolbar, resource: Resource<List<TermsAndConditions>>) {
        // Only a non-null empty list stops here; null data falls through and leaves documentList
        // empty, and a non-empty list replaces the defaults.
        if (resource.data?.isEmpty() != true) {
            viewModel.documentList = resource.data?.toMutableList() ?: mutableListOf()
        } else {
            return
        }

        // Rebinding on each emission is safe because bindAcceptButton disposes the previous
        // subscription first.
        bindAcceptButton(view)

        // Repeats the current screen's loading with the new list, so repository content replaces
        // the asset fallback once it arrives.
        when (viewModel.viewStateLiveData.value?.screen) {
            Screen.DEFAULT_DOCUMENTS_SCREEN -> bindDocumentLinks(view)
            Screen.TERMS_AND_CONDITIONS_SCREEN -> loadDocument("Terms of Service", "terms.html")
            Screen.PRIVACY_POLICY_SCREEN -> {
                toolbar.visibility = View.VISIBLE
                loadDocument("Privacy Policy", "privacy.html")
            }
            null -> Unit
        }
    }

    private fun loadDocument(documentType: String, assetName: String) {
        val webView = view?.findViewById<WebView>(R.id.webView)
        webView?.isHorizontalScrollBarEnabled = false
        // Re-checks the button state on every scroll change of this web view.
        webView?.setOnScrollChangeListener { _, _, _, _, _ -> onScrollChanged(webView) }

        // Matches by type string, so "Terms of Service" picks the terms entry; when no entry
        // matches or its content is null, the bundled asset file is loaded instead.
        val document = viewModel.documentList.find { it.type == documentType }
        document?.content?.let {
            webView?.loadDataWithBaseURL(null, it, "text/html; charset=utf-8", null, null)
        } ?: run {
            try {
                webView?.loadUrl("file:///android_asset/$assetName")
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    // The accept button is only enabled once the document has been scrolled to the end.
    private fun onScrollChanged(webView: WebView) {
        val loadingButton = view?.findViewById<LoadingButton>(R.id.loadingButton)
        // canScrollVertically(1) turns false at the bottom, so the button is enabled exactly there
        // and disabled again if the user scrolls back up.
        loadingButton?.isEnabled = !webView.canScrollVertically(ScrollDirection.Downwards.direction)
    }

    private fun bindAcceptButton(view: View) {
        clickSubscription?.dispose()
        val loadingButton = view.findViewById<LoadingButton>(R.id.loadingButton)
        clickSubscription = loadingButton?.run {
            button?.clicks()?.subscribe { onAcceptClicked() }
        }
    }

    private fun onAcceptClicked() {
        when (viewModel.viewStateLiveData.value?.screen) {
            Screen.TERMS_AND_CONDITIONS_SCREEN -> {
                // Stores acceptance before moving on; navigateBack on the privacy screen reverses
                // it.
                LanguagePreferenceReader(viewModel.sharedPreferences).setTermsAccepted(true)
                if (viewModel.preferences.isSkipPrivacyPolicyScreen()) {
                    acceptDocumentsAndContinue()
                } else {
                    viewModel.showPrivacyPolicy()
                }
            }

            Screen.DEFAULT_DOCUMENTS_SCREEN, Screen.PRIVACY_POLICY_SCREEN -> {
                analytics.track("login_terms_and_conditions_accept")

                // Opened after sign-in (no start screen given), the documents are accepted.
                if (viewModel.preferences.isTermsScreenBeforeGetStartedScreen() && !args.getString("getStartedType").isNullOrEmpty()) {
                    navigateToGetStarted()
                } else {
                    acceptDocumentsAndContinue()
                }
            }
            null -> return
        }
    }

    private fun navigateToGetStarted() {
        val getStartedType = args.getString("getStartedType")

        getStartedType?.let {
            val fbAvailable = args.getBoolean("fbAvailable")
            val controller =
                if (LoginType.valueOf(it) == LoginType.EMAIL) {
                    EmailEntryController.create(fbAvailable)
                } else {
                    DefaultOnBoardingScreen.newInstance(fbAvailable)
                }

            // setRoot replaces the whole back stack, so back from the next screen does not return
            // here.
            router.setRoot(RouterTransaction.with(controller))
        }
    }

    private fun acceptDocumentsAndContinue() {
        // Sends the id of every entry currently in documentList.
        val docIdList = viewModel.documentList.map { it.id }
        viewModel.acceptDocs(docIdList)

        activity?.let {
            // Navigation needs an activity; without one the documents are still accepted but the
            // screen stays.
            navigationEventHandler.launchPagerScreen(it)
        }
    }

    private fun bindDocumentLinks(view: View) {
        // setOnClickListener replaces any earlier listener, so with two entries of the same type
        // the last one in the list wins; types other than the two strings get no button.
        for (document in viewModel.documentList) {
            when (document.type) {
                "Privacy Policy" ->
                    view.findViewById<AlphaButton>(R.id.privacyPolicyButton)?.setOnClickListener { onPrivacyClicked(document, it) }
                "Terms of Service" ->
                    view.findViewById<AlphaButton>(R.id.termsOfUseButton)?.setOnClickListener { onTermsClicked(document, it) }
            }
        }
    }

    private fun onPrivacyClicked(document: TermsAndConditions, view: View) {
        analytics.track("login_privacy_policy_selected")
        // Falls back to the bundled privacy.html when the document has no content.
        val controller = document.content?.let {
            SearchController.newInstance(it)
        } ?: run {
            SearchController.newInstance(fileName = "privacy.html")
        }
        TransitionHelper.push(router, controller)
    }

    private fun onTermsClicked(document: TermsAndConditions, view: View) {
        analytics.track("login_terms_selected")
        val controller = document.content?.let {
            SearchController.newInstance(it)
        } ?: run {
            SearchController.newInstance(fileName = "terms.html")
        }
        TransitionHelper.push(router, controller)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Stops click handling while detached; onAttach binds again once documents are delivered.
        clickSubscription?.dispose()
    }

    companion object {
        /**
         * Both arguments go into the bundle read later by onAcceptClicked and
         * navigateToGetStarted.
         */
        fun newInstance(fbAvailable: Boolean = false, getStartedType: String = "") = TermsAcceptController(
            Bundle().apply {
                putBoolean("fbAvailable", fbAvailable)
                putString("getStartedType", getStartedType)
            }
        )
    }
}
