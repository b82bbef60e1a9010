/*
 * Shows the nearby parking zones from findParkingViewModel in a bottom sheet and switches between
 * filtering them by number and searching addresses as the user types. Text made only of digits
 * goes to filterNearbyZones. Other text goes to searchAddress, whose suggestionListener fills
 * suggestionsAdapter and, through searchRequest, recentAdapter; both sit in one ConcatAdapter
 * after zonesViewAdapter. The view model's list mode sets the header text, the no-results and
 * failure messages, and which action the retry button runs. onCreate builds zonesViewAdapter and
 * registers the observers, then onViewCreated binds views, sets up the list and attaches
 * listeners, in that order.
 */
package findparking

import android.annotation.SuppressLint
import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.parkgenius.ParkGenius.R

import app.styleable.ViewIds
import app.ui.BaseController

import extensions.addDisposable
import extensions.hide
import extensions.show

import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.StatusViews

import javax.inject.Inject

import navigation.ScreenNavigator
import permissions.PermissionUtils
import record.DataProvider
import records.ParkingRecord
import results.NearbySuggestion
import results.SearchResult

import search.DataCallback
import search.ResponseInfo
import search.SearchListener
import search.SearchOptions
import search.SearchProvider
import search.SearchTask
import search.SuggestionSearch

/**
 * Bottom sheet content listing the nearby zones. Zones can be filtered by number,
 * and other text is searched as an address with suggestions and recent history.
 */
class NearbyZonesFragment : BaseController(), StatusViews.RetryListener {

    /**
     * Shared view model that this fragment both observes and writes: list mode, map state, user
     * location and zone results. It is lateinit, so any read before injection throws.
     */
    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    @Inject
    lateinit var mainNavigationEventHandler: ScreenNavigator

    companion object

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var searchEditText: EditText

    /**
     * The "Search for ..." row shown while the field holds text; tapping it sends the field text
     * to setSearchNumber.
     */
    private lateinit var searchSuggestion: ConstraintLayout
    /**
     * Holds both errorState and noResultsState, so updateContentState shows this container and
     * then the inner view that matches the state.
     */
    private lateinit var failureEmptyState: ConstraintLayout

    /**
     * Created in onCreate and read in onSearchHereClick when the view model has no cached user
     * location.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient

    /**
     * Stays null unless setupAdapters ran, which onCreate does only when isNavigating() returns
     * true; the safe calls then skip the search and selection requests.
     */
    private var suggestionSearch: SuggestionSearch? = null

    /**
     * Handle from the latest searchAddress call; each call replaces it and onDestroy cancels it.
     */
    private var searchTask: SearchTask? = null

    /**
     * Fetches the ParkingRecord list that is shown as recent history once suggestions arrive.
     */
    private var searchRequest: DataProvider? = null

    private var suggestionsAdapter: NearbySuggestionsAdapter? = null

    private var recentAdapter: NearbyMixedAdapter? = null

    /**
     * Holds zones, suggestions and history in that order; recentAdapter is added after a non-empty
     * history fetch and removed again by the next successful zones result.
     */
    private var concatAdapter: ConcatAdapter? = null

    /**
     * Receives the callbacks for both searchAddress and suggestion selection. Any error shows the
     * error state, whose message and retry action follow the list mode, which searchAddress has
     * set to SEARCH_BY_ADDRESS.
     */
    private val suggestionListener = object : SearchListener {
        override fun onError(exception: Exception) {
            updateContentState(showError = true)
        }

        override fun onSuggestions(
            suggestions: List<NearbySuggestion>,
            responseInfo: ResponseInfo
        ) {
            // Empties the zone rows so that only suggestions and history remain in the
            // concatenated list.
            zonesViewAdapter.submitItems(emptyList())
            suggestionsAdapter?.submitItems(suggestions)


            // History is fetched on every suggestions callback, including empty ones. Fetch errors
            // are ignored, and an empty result leaves recentAdapter out of concatAdapter.
            searchRequest?.fetch(object : DataCallback<List<ParkingRecord>> {

                override fun onError(exception: Exception) {}

                override fun onComplete(result: List<ParkingRecord>) {
                    if (result.isEmpty()) {
                        return
                    }
                    recentAdapter?.let { concatAdapter?.addAdapter(it) }
                    recentAdapter?.submitItems(result)
                }
            })
            findParkingViewModel.setLocationEnabled(false)
            // Records the searched value and whether any suggestion came back, sent as the string
            // "true" or "false".
            analytics.track(
                "find_parking_search_request",
                bundleOf(
                    "searched_value" to responseInfo.requestOptions.searchedValue,
                    "is_value_found" to suggestions.isNotEmpty().toString()
                )
            )

            // With no suggestions in SEARCH_BY_ADDRESS mode, updateContentState shows the
            // no_suggestions_found text with the typed value.
            if (suggestions.isEmpty()) {
                updateContentState(showNoResults = true)
                return
            }

            updateContentState(showResults = true)
        }

        override fun onResults(
            suggestion: NearbySuggestion,
            results: List<SearchResult>,
            responseInfo: ResponseInfo
        ) { // no-op
        }

        // A result without a point leaves the search unchanged, but the keyboard is still hidden.
        override fun onSuggestionSelected(
            suggestion: NearbySuggestion,
            result: SearchResult,
            responseInfo: ResponseInfo
        ) {
            result.point?.let {
                findParkingViewModel.updateSearchFromPoint(it)
            }
            hideKeyboard()
        }
    }

    private var progressBar: View? = null

    private var retryButton: Button? = null

    private var noResultsState: View? = null

    private var errorState: View? = null

    /**
     * Belongs to the map fragment's view, not this one, and stays null when findMapFragmentView
     * returns null.
     */
    private var searchHereButton: Button? = null

    private lateinit var recyclerView: RecyclerView

    private lateinit var zonesViewAdapter: NearbyZonesAdapter

    /**
     * The permission lint is suppressed here because onSearchHereClick checks the location permission before
     * reading lastLocation.
     */
    @SuppressLint("MissingPermission")
    private fun setupSearchHereButton() {
        searchHereButton?.setOnClickListener { onSearchHereClick(it) }
    }

    private fun onSearchHereClick(view: View) {
        findParkingViewModel.setMapState(BottomSheetBehavior.STATE_HALF_EXPANDED)

        val location = findParkingViewModel.getUserLocation().value

        // A cached location is used first. Otherwise the fused last location is read only after
        // the location permission is held, and a null last location is ignored in onUserLocation.
        if (location != null) {
            findParkingViewModel.updateSearchFromLocation(location)
            return
        }

        if (context?.let(PermissionUtils::hasLocationPermission) == true) {
            fusedLocationProviderClient.lastLocation.addOnSuccessListener { onUserLocation(it) }
        }
    }

    private fun onUserLocation(location: Location?) {
        location?.let {
            findParkingViewModel.updateSearchFromLocation(it)
        }
    }

    private val resourceObserver = Observer<Resource<List<Zone>>> { onZonesResource(it) }

    private val mapStateObserver = Observer<Int> { onMapStateChanged(it) }

    private val stateObserver = Observer<SearchMode> { updateHeaderText(it) }

    /**
     * When showing, reveals the cancel button, title and suggestion row with the typed text. When
     * hiding, it leaves the cancel button alone, so resetSearch hides that itself.
     */
    private fun updateSearchSuggestion(show: Boolean, text: String = "") {
        if (show) {
            view?.findViewById<Button>(ViewIds.cancelSearchButton)?.show()
            view?.findViewById<TextView>(ViewIds.searchTitle)?.show()
            searchSuggestion.show()
            searchSuggestion.findViewById<TextView>(R.id.textZoneSearchString)?.text =
                buildSearchTitle(text)
        } else {
            searchSuggestion.hide()
            view?.findViewById<TextView>(ViewIds.searchTitle)?.hide()
        }
    }

    /**
     * Hides everything first, then shows the first true flag in this order: results, no results,
     * error, loading. With no flag set, the list is shown. For example, showNoResults = true hides
     * the list and progress bar and shows failureEmptyState with noResultsState inside it.
     */
    private fun updateContentState(
        showResults: Boolean = false,
        showNoResults: Boolean = false,
        showError: Boolean = false,
        showLoading: Boolean = false
    ) {
        errorState?.hide()
        noResultsState?.hide()
        progressBar?.hide()

        // The list and container steps are skipped until bindViews and setupRecyclerView have set
        // these lateinit views; the three nullable views above use safe calls instead.
        if (::recyclerView.isInitialized && ::failureEmptyState.isInitialized) {

            recyclerView.hide()
            failureEmptyState.hide()

            when {
                showResults -> {
                    recyclerView.show()
                    // The search title appears next to results only in SEARCH mode.
                    if (findParkingViewModel.getListMode().value == SearchMode.SEARCH) {
                        view?.findViewById<TextView>(ViewIds.searchTitle)?.show()
                    }
                }
                showNoResults -> {
                    failureEmptyState.show()

                    // SEARCH and SEARCH_BY_ADDRESS quote the typed text. FILTER and a null mode
                    // give the map message with the filter label only.
                    val text = when (findParkingViewModel.getListMode().value) {
                        SearchMode.SEARCH -> getString(
                            R.string.no_results_found_number,
                            findParkingViewModel.resolveFilterLabel(activity as Context),
                            searchEditText.text
                        )
                        SearchMode.SEARCH_BY_ADDRESS -> getString(
                            R.string.no_suggestions_found,
                            searchEditText.text
                        )
                        else -> getString(
                            R.string.no_results_found_map,
                            findParkingViewModel.resolveFilterLabel(activity as Context)
                        )
                    }

                    noResultsState?.findViewById<TextView>(ViewIds.noResultsText)?.text = text

                    noResultsState?.show()
                    view?.findViewById<TextView>(ViewIds.searchTitle)?.hide()
                }
                showError -> {
                    failureEmptyState.show()
                    // A null list mode leaves text null, which empties the error text.
                    // getFailureMessage also rebinds the retry button as it builds the message.
                    val text = findParkingViewModel.getListMode().value?.run {
                        getFailureMessage(this)
                    }

                    errorState?.findViewById<TextView>(ViewIds.errorText)?.text = text

                    errorState?.show()
                }
                // Loading shows the progress bar while both the list and the failure container
                // stay hidden.
                showLoading -> {
                    progressBar?.show()
                }
                else -> {
                    recyclerView.show()
                }
            }
        }
    }

    /**
     * Creates the search providers and the two extra adapters, feeds their click streams into
     * subscriptions, and wraps all three adapters in concatAdapter. It must run before
     * setupRecyclerView, or the list gets zonesViewAdapter alone. The !! operators hold because
     * both adapters were assigned just above.
     */
    private fun setupAdapters() {
        suggestionSearch = SearchProvider.suggestionSearch()
        searchRequest = SearchProvider.searchRequest().dataProvider()

        suggestionsAdapter = NearbySuggestionsAdapter()
        subscriptions.addDisposable(suggestionsAdapter?.items?.subscribe { onSuggestionSelected(it) })

        recentAdapter = NearbyMixedAdapter(getString(R.string.search_recent_history))
        subscriptions.addDisposable(recentAdapter?.items?.subscribe { onRecentItemSelected(it) })

        concatAdapter = ConcatAdapter(zonesViewAdapter, suggestionsAdapter!!, recentAdapter!!)
    }

    /**
     * The search resolves the tapped suggestion and reports back through
     * suggestionListener.onSuggestionSelected.
     */
    private fun onSuggestionSelected(nearbySuggestion: NearbySuggestion) {
        suggestionSearch?.select(nearbySuggestion, suggestionListener)
    }

    /**
     * A history item without a point does nothing.
     */
    private fun onRecentItemSelected(item: ParkingRecord) {
        item.point?.let { findParkingViewModel.updateSearchFromPoint(it) }
    }

    /**
     * Sets the lateinit searchEditText, searchSuggestion and failureEmptyState, which
     * setupRecyclerView and setupListeners read, so it must run first.
     */
    private fun bindViews(view: View) {
        searchEditText = view.findViewById<AppCompatEditText>(ViewIds.searchZonesEditText)

        // When navigating, the field switches to plain text input; otherwise it keeps the input
        // type from the layout.
        if (findParkingViewModel.isNavigating()) {
            searchEditText.inputType = InputType.TYPE_CLASS_TEXT
        }

        progressBar = view.findViewById<ProgressBar>(ViewIds.searchProgress)

        // Looks up the included view first, then the inner view with the same id name inside it.
        searchSuggestion = view.findViewById<View>(ViewIds.searchZoneSuggestions)
            .findViewById(R.id.searchZoneSuggestions)

        failureEmptyState = view.findViewById<ConstraintLayout>(R.id.failureEmptyState)

        errorState = failureEmptyState.findViewById<LinearLayout>(ViewIds.errorState)
        noResultsState = failureEmptyState.findViewById<LinearLayout>(ViewIds.noResultsState)

        retryButton = failureEmptyState.findViewById(ViewIds.retryButton)

        val label = findParkingViewModel.resolveFilterLabel(activity as Context)

        view.findViewById<TextView>(ViewIds.searchTitle)?.text =
            getString(R.string.nearby_location_type, label)
        view.findViewById<AppCompatEditText>(ViewIds.searchZonesEditText).hint =
            getString(R.string.search_location_type, label)

        // Without the map fragment's view, searchHereButton stays null and gets no click handler.
        findMapFragmentView()?.let {
            searchHereButton = it.findViewById(R.id.searchHereButton)
            setupSearchHereButton()
        }
    }

    private fun setupListeners(view: View) {
        view.findViewById<Button>(ViewIds.cancelSearchButton).setOnClickListener { onCancelSearch(it) }

        searchEditText.setOnTouchListener { search, event ->
            onSearchFieldTouch(search, event)
        }
        searchSuggestion.setOnClickListener { onSearchFieldAction(it) }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit, including resetSearch's setText(""). TextUtils.isDigitsOnly is
            // true for empty text, so clearing the field calls filterNearbyZones(""). For example,
            // "123" filters zones, while "12 Main" goes to searchAddress, which hides the
            // suggestion row this call has just shown.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) {
                    return
                }
                if (s.isNotEmpty()) {
                    updateSearchSuggestion(true, s.toString())
                } else {
                    updateSearchSuggestion(false)
                }
                if (TextUtils.isDigitsOnly(s)) {
                    findParkingViewModel.filterNearbyZones(s.toString())
                } else {
                    searchAddress(s.toString())
                }
            }
        })
    }

    private fun onCancelSearch(view: View) {
        resetSearch()
        analytics.track("find_parking_search_field_cancel")
    }

    /**
     * Returning false lets the EditText still handle the touch itself, such as placing the cursor.
     */
    private fun onSearchFieldTouch(view: View, event: MotionEvent): Boolean {
        // A tap counts once, as it ends.
        if (event.action != MotionEvent.ACTION_UP) return false
        with(findParkingViewModel) {
            setMapState(BottomSheetBehavior.STATE_EXPANDED)
        }
        view.requestFocus()

        view.let {
            // a touch on the right end of the field (the clear icon) resets the search
            if (event.x >= (it.width - (it.paddingRight * 5.0))) {
                resetSearch()

            } else {
                analytics.track("find_parking_search_field_tapped")

            }
        }
        return false
    }

    /**
     * Passes the raw text to setSearchNumber, whether or not it is all digits.
     */
    private fun onSearchFieldAction(view: View) {
        val text = searchEditText.text
        findParkingViewModel.setSearchNumber(text.toString())


        analytics.track(
            "find_parking_search_field_value_searched",
            bundleOf("SearchedValue" to text)
        )

    }

    /**
     * Removing the item animator turns off change animations. When the field already holds text as
     * the view is built, that text is filtered or searched again as if typed. Otherwise the last
     * zones result held by the view model is shown.
     */
    private fun setupRecyclerView(view: View) {
        viewManager = LinearLayoutManager(activity as Context)

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerNearbyZones).also {
            it.layoutManager = viewManager
            // concatAdapter is null when setupAdapters did not run, so only zones are listed.
            it.adapter = concatAdapter ?: zonesViewAdapter

            it.itemAnimator = null
        }

        val text = searchEditText.text

        if (text.isNotEmpty()) {
            if (TextUtils.isDigitsOnly(text)) {
                findParkingViewModel.filterNearbyZones(searchEditText.text.toString())
            } else {
                searchAddress(searchEditText.text.toString())
            }
            view.findViewById<Button>(ViewIds.cancelSearchButton).show()
            updateSearchSuggestion(true, searchEditText.text.toString())
        } else {
            findParkingViewModel.getNearbyZonesResult().value?.data?.run {
                zonesViewAdapter.submitZones(this)

                if (this.isEmpty()) {
                    updateContentState(showNoResults = true)
                } else {
                    updateContentState(showResults = true)
                }
            }
        }
    }

    /**
     * With label L and text 12, this returns: Search for L "12".
     */
    private fun buildSearchTitle(text: String): String {
        return "Search for " +
                "${findParkingViewModel.resolveFilterLabel(activity as Context)} \"" +
                text + "\""
    }

    /**
     * Also points the retry button at the mode's action: FILTER resends the number, SEARCH
     * refreshes the user location, and SEARCH_BY_ADDRESS repeats the address search. The when
     * covers every enum value, so no else is needed.
     */
    private fun getFailureMessage(state: SearchMode): String {
        return when (state) {
            SearchMode.FILTER -> {
                retryButton?.setOnClickListener { onSearchButtonClick(it) }

                val label = findParkingViewModel.resolveFilterLabel(activity as Context)

                "Your request for $label \"${searchEditText.text}\" has failed."
            }
            SearchMode.SEARCH -> {
                retryButton?.setOnClickListener { onRetryClick(it) }
                getString(R.string.nearby_zones_failure)
            }
            SearchMode.SEARCH_BY_ADDRESS -> {
                retryButton?.setOnClickListener { onAddressRetryClick(it) }

                val label = findParkingViewModel.resolveFilterLabel(activity as Context)

                "Your request for $label \"${searchEditText.text}\" has failed."
            }
        }
    }

    /**
     * Non-blank text is sent again as the search number. Blank text falls back to the cached user
     * location and does nothing if there is none.
     */
    private fun onSearchButtonClick(view: View) {
        val text = searchEditText.text
        if (!text.isBlank()) {
            findParkingViewModel.setSearchNumber(searchEditText.text.toString())
            analytics.track(
                "find_parking_search_field_value_searched",
                bundleOf("SearchedValue" to searchEditText.text)
            )
        } else {
            findParkingViewModel.getUserLocation().value?.let {
                findParkingViewModel.updateSearchFromLocation(it)
            }
        }
    }

    private fun onRetryClick(view: View) {
        findParkingViewModel.refreshUserLocation()
    }

    private fun onAddressRetryClick(view: View) {
        searchAddress(searchEditText.text.toString())
    }

    /**
     * Returns null when there is no activity, no fragment under that tag, or no created view yet.
     */
    private fun findMapFragmentView(): View? {
        val fragment =
            activity?.supportFragmentManager?.findFragmentByTag("f0")

        return fragment?.view
    }

    /**
     * A null mode leaves the title as it is.
     */
    private fun updateHeaderText(mode: SearchMode?) {

        when (mode) {
            SearchMode.FILTER,
            SearchMode.SEARCH -> {
                view?.findViewById<TextView>(ViewIds.searchTitle)?.let {
                    val label = findParkingViewModel.resolveFilterLabel(activity as Context)
                    it.text = getString(R.string.nearby_location_type, label)
                }
            }
            SearchMode.SEARCH_BY_ADDRESS -> {
                view?.findViewById<TextView>(ViewIds.searchTitle)?.text = getString(R.string.search_suggestions)
            }
            null -> {}
        }
    }

    private fun onMapStateChanged(mapState: Int?) {
        // Map states other than half-expanded take focus off the search field. Half-expanded is
        // the value set by onSearchHereClick and resetSearch, and resetSearch clears focus itself.
        if (mapState != null && mapState != BottomSheetBehavior.STATE_HALF_EXPANDED && ::searchEditText.isInitialized) {
            searchEditText.clearFocus()
        }
    }

    /**
     * Only SUCCESS with non-null data updates the list; SUCCESS with null data and any other
     * status not named here change nothing.
     */
    private fun onZonesResource(resource: Resource<List<Zone>>) {
        when (resource.status) {
            Status.SUCCESS -> {
                val zones = resource.data

                zones?.run {
                    // Both adapters exist only after setupAdapters. A new zones result clears the
                    // suggestions and takes history out of the list.
                    if (suggestionsAdapter != null && recentAdapter != null) {

                        suggestionsAdapter?.submitItems(emptyList())
                        concatAdapter?.removeAdapter(recentAdapter!!)
                    }

                    // An unset services flag counts as false, which turns off distances in the
                    // zone rows.
                    val distanceEnabled =
                        findParkingViewModel.getServicesEnabled().value ?: false

                    zonesViewAdapter.setDistanceEnabled(distanceEnabled)
                    zonesViewAdapter.submitZones(this)
                    findParkingViewModel.setLocationEnabled(false)

                    if (this.isEmpty()) {
                        updateContentState(showNoResults = true)
                    } else {
                        updateContentState(showResults = true)
                    }
                }
            }
            Status.ERROR -> updateContentState(showError = true)
            Status.LOADING -> updateContentState(showLoading = true)
            else -> {
                // no-op
            }
        }
    }

    private fun onZoneSelected(zone: Zone) {

        with(findParkingViewModel) {
            selectZone(zone.id)

            if (getListPosition().value == 5) {
                setListPosition(6)

            }

            selectZone(zone.id)

            setMapIdle(true)
            setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
        }
    }

    /**
     * Stored as the view model's list mode. onCreate and resetSearch set FILTER, and searchAddress
     * sets SEARCH_BY_ADDRESS.
     */
    enum class SearchMode {

        FILTER,

        SEARCH,

        SEARCH_BY_ADDRESS
    }

    /**
     * The listener removes itself on the first layout pass, so it measures once. It passes the
     * root height minus the content frame's height to both setters; for example, 800 - 560 gives
     * 240.
     */
    private fun attachHeightListener(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val height = view.height - view.findViewById<FrameLayout>(ViewIds.bottomSheetContent).height

                with(findParkingViewModel) {
                    setPendingIndex(height)
                    setZoomLevel(height)
                }
            }
        })
    }

    /**
     * The mode is set to FILTER before the text is cleared, so the watcher's filterNearbyZones("")
     * call, triggered by setText(""), runs in FILTER mode.
     */
    private fun resetSearch() {
        view?.findViewById<Button>(ViewIds.cancelSearchButton)?.hide()
        findParkingViewModel.getListMode().value = SearchMode.FILTER
        findParkingViewModel.setMapState(BottomSheetBehavior.STATE_HALF_EXPANDED)

        updateSearchSuggestion(false)
        searchEditText.setText("")
        searchEditText.clearFocus()
    }

    /**
     * Requests at most 10 suggestions with the given timeout, sets the mode to SEARCH_BY_ADDRESS
     * and shows loading until suggestionListener replies.
     */
    private fun searchAddress(text: String) {
        searchTask = suggestionSearch?.search(
            text, SearchOptions(limit = 10, timeout = 500), suggestionListener
        )
        searchSuggestion.hide()
        findParkingViewModel.getListMode().value = SearchMode.SEARCH_BY_ADDRESS
        updateContentState(showLoading = true)
    }

    /**
     * The observers use the fragment itself as lifecycle owner, not the view's owner.
     * zonesViewAdapter is built here with the filter label, before onViewCreated needs it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())


        with(findParkingViewModel) {
            getListMode().value = SearchMode.FILTER

            getNearbyZonesResult().reObserve(this@NearbyZonesFragment, resourceObserver)

            getMapState().observe(this@NearbyZonesFragment, mapStateObserver)
            getListMode().observe(this@NearbyZonesFragment, stateObserver)

            val label = findParkingViewModel.resolveFilterLabel(activity as Context)

            zonesViewAdapter = NearbyZonesAdapter(label)
            subscriptions.addDisposable(zonesViewAdapter.items.subscribe { onZoneSelected(it) })
        }

        if (findParkingViewModel.isNavigating()) {
            setupAdapters()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_nearby_zones_bottom_sheet_content, container, false)
    }

    /**
     * Cancels the last search task, if any, before the superclass teardown.
     */
    override fun onDestroy() {
        searchTask?.cancel()
        super.onDestroy()
    }

    /**
     * The order matters: bindViews sets the views that setupRecyclerView and setupListeners read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        setupRecyclerView(view)
        setupListeners(view)

        attachHeightListener(view)
    }

    /**
     * Does the same as onRetryClick: it refreshes the user location.
     */
    override fun onRetry() {
        findParkingViewModel.refreshUserLocation()
    }
}
