/*
 * Base Conductor controller for payment screens that holds a loading overlay, a Google Pay client,
 * analytics and an Rx disposable bag, and gives subclasses toolbar, keyboard and error-message
 * helpers. onCreateView builds the overlay and payments client once, then delegates to createView,
 * and onViewCreated reports the screen to analytics. checkReadyToPay records in the background
 * whether Google Pay can be used, and sortPaymentTypes reads that result later. requestPayment
 * builds a payment request and lets the platform resolve it, and the outcome comes back through
 * the activity-result callback under the private request code.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ScreenController
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.parkgenius.ParkGenius.R
import errors.AppErrors
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.PaymentOption.PaymentMethodTypes
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONException
import overlay.ConfigItem
import overlay.LoadingOverlay
import tracking.Analytics
import tracking.AnalyticsTracker
import util.GooglePayRequestBuilder
import util.GooglePayRequestType
import util.gPayRequest
import timber.log.Timber
import kotlin.math.roundToInt

abstract class PaymentScreenController : ScreenController
{

  constructor() : super()

  constructor(bundle: Bundle?) : super(bundle)

  companion object
  {
    /**
     * Intent request code
     */
    private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 111
    // Bundle key under which the back-or-close decision survives view state saving.
    private const val IS_SWAP = "is_swap"
  }

  // Null until bindToolbar first inspects the transition; once set it is kept, and restored from
  // saved view state, rather than recomputed.
  private var isSwap: Boolean? = null

  private var toolbar: Toolbar? = null
  private var loadingOverlay: LoadingOverlay? = null
  private var configured = false
  private var screenName = "base_controller"
  val disposables = CompositeDisposable()

  private lateinit var paymentsClient: PaymentsClient
  // Stays false until a readiness check completes with a true result; a failed or pending check
  // leaves the previous value.
  private var isReadyToPay: Boolean = false

  lateinit var analytics: Analytics



  // checkReadyToPay and requestPayment need this to have run with an activity attached, because
  // paymentsClient is only assigned here.
  open fun initServices()
  {
    activity?.let {
      loadingOverlay = LoadingOverlay(it)
      paymentsClient = GooglePayRequestBuilder.createPaymentsClient(it)
    }
  }

  open fun getScreenName(): String
  {
    return screenName
  }

  fun registerRouterListener()
  {
    router.popController(this)
  }


  // Shows the overlay with the given configs only while an activity is attached.
  fun applyConfigs(vararg configs: ConfigItem?)
  {
    if (activity != null)
    {
      loadingOverlay?.withConfigs(*configs)?.show()
    }
  }

  // Hides the overlay messages given this tag.
  fun hideMessage(tag: String)
  {
    loadingOverlay?.hide(tag)
  }

  fun checkReadyToPay(cardsToAllow: List<String>)
  {
    val isReadyToPayRequest =
        gPayRequest(GooglePayRequestType.ReadyToPay) {
          // An empty list skips setting networks; duplicates are removed first, so ["visa","visa"]
          // becomes ["visa"].
          if (cardsToAllow.isNotEmpty()) setAllowedCardNetworks(cardsToAllow.distinct())
        } ?: return

    val request = IsReadyToPayRequest.fromJson(isReadyToPayRequest.toString()) ?: return

    val readyToPayTask = paymentsClient.isReadyToPay(request)
    // The result arrives later, so sortPaymentTypes sees true only after this listener has run.
    readyToPayTask.addOnCompleteListener { completedTask ->
      try
      {
        completedTask.getResult(ApiException::class.java)?.let {
          isReadyToPay = it
        }
      }
      catch (exception: ApiException)
      {
        Timber
            .e(exception, "GooglePay: isReadyToPay failed")
      }
    }
  }

  fun requestPayment(
    price: Float,
    currency: String,
    country: String,
    cardsToAllow: List<String>
  )
  {

    try
    {
      val paymentDataRequestJson =
          gPayRequest(GooglePayRequestType.PaymentData) {

            if (cardsToAllow.isNotEmpty()) setAllowedCardNetworks(cardsToAllow.distinct())
            // Price is converted to whole cents, e.g. 4.99 becomes 499 and is sent as the string
            // "499".
            setPriceCents(
                (price * 100).roundToInt().toString()
            )
            setCountryCode(country)
            setCurrencyCode(currency)
          }
              ?: return
      val request =
        PaymentDataRequest.fromJson(
            paymentDataRequestJson.toString()
        )

      // Since loadPaymentData may show the UI asking the user to select a payment method, we use
      // AutoResolveHelper to wait for the user interacting with it. Once completed,
      // onActivityResult will be called with the result.
      activity?.let {
        // Registers the request code before resolving the task so the result is routed back to
        // this controller; with no activity nothing is requested.
        registerForActivityResult(LOAD_PAYMENT_DATA_REQUEST_CODE)
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), it, LOAD_PAYMENT_DATA_REQUEST_CODE)
      }
    }
    catch (e: JSONException)
    {
      // Only JSON failures are caught here; the user sees a payment-failed message in the overlay.
      showErrorMessage(AppErrors.PaymentError.PAYMENT_FAILED.errorString)
    }
  }

  abstract fun createView(
    inflater: LayoutInflater,
    container: ViewGroup
  ): View

  //Error Handlers
  fun showServerError()
  {
    showErrorMessage(R.string.server_error)
  }

  // Resolves the resource to text and shows it through applyConfigs; the String overload instead
  // passes the text straight to the overlay's message.
  fun showErrorMessage(errorMessageId: Int)
  {
    resources?.getString(errorMessageId)?.let { applyConfigs(ConfigItem.fromMessage(it)) }
  }

  fun showErrorMessage(errorMessage: String?)
  {
    loadingOverlay?.showMessage(errorMessage)
  }

  fun getStringOrEmpty(resId: Int): String
  {
    // Returns an empty string when no activity is attached.
    return activity?.resources?.getString(resId) ?: ""
  }

  fun hideKeyboard()
  {
    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view?.windowToken, 0)
  }

  fun adjustResizeForKeyboard()
  {
    activity?.window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    )

  }

  /**
   * Bind a Toolbar (from layout) to controller
   * @param toolbar from layout
   */
  fun bindToolbar(
    toolbar: Toolbar,
    showBackButton: Boolean = router.backstackSize > 1,
    showAsBackButton: Boolean = false,
    label: String = "",
    showCloseButton: Boolean = false
  )
  {
    // Stores the toolbar first so getToolbar, used below and by subclasses, returns it.
    this.toolbar = toolbar
    getToolbar()?.let {
      it.title = label
      if (showBackButton)
      {
        // The push change handler of the top backstack entry decides isSwap once: a swap or fade
        // transition counts as swap, and a null handler does not.
        router.backstack
          .last()
          .pushChangeHandler()
          .let { controller ->
            if (isSwap == null) isSwap = controller is SimpleSwapChangeHandler || controller is FadeChangeHandler
          }
        // Close wins when requested; after a swap or fade transition the caller's showAsBackButton
        // chooses; otherwise the back arrow shows. E.g. a fade with showAsBackButton false shows
        // the close icon.
        val showBackIcon = when
        {
          showCloseButton -> false
          isSwap == true -> showAsBackButton
          else -> true
        }
        if (showBackIcon)
        {
          it.navigationIcon = ContextCompat.getDrawable(
              activity!!, R.drawable.ic_arrow_back)
          it.navigationContentDescription =
              resources?.getString(R.string.content_description_back_button)
        }
        else
        {
          it.navigationIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_close)
          it.navigationContentDescription =
              resources?.getString(R.string.content_description_close_button)
        }
        it.setNavigationOnClickListener { navigateBack() }
      }

    }
    // Runs whether or not a navigation icon was set, so each bind leaves the toolbar with an empty
    // menu.
    getToolbar()?.let { clearToolbarMenu(it) }
  }

  open fun clearToolbarMenu(toolbar: Toolbar)
  {
    toolbar.menu.clear()
  }

  fun getToolbar(): Toolbar?
  {
    return toolbar
  }

  final override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup
  ): View
  {
    // initServices runs only on the first view creation; loadingOverlay and paymentsClient outlive
    // later view recreations.
    if (!configured)
    {
      configured = true
      initServices()
    }
    return createView(inflater, container)
  }

  override fun onViewCreated(view: View)
  {
    super.onViewCreated(view)
    // A new tracker is made, and the screen reported, each time a view is created.
    analytics = AnalyticsTracker(activity!!)
    analytics.setCurrentScreen(activity!!, getScreenName(), null)
  }

  open fun navigateBack()
  {
    ((activity?.onBackPressed()))
  }

  override fun onDestroyView()
  {
    super.onDestroyView()
    // clear disposes the held subscriptions but keeps the composite usable for the next view,
    // unlike dispose.
    loadingOverlay?.dismiss()
    disposables.clear()
  }

  override fun onSaveViewState(outState: Bundle)
  {
    super.onSaveViewState(outState)
    // Saved only once known, so a restore never overwrites a still-unset flag with false.
    if (isSwap != null) outState.putBoolean(IS_SWAP, isSwap!!)
  }

  override fun onRestoreViewState(savedInstanceState: Bundle)
  {
    super.onRestoreViewState(savedInstanceState)
    if (savedInstanceState.containsKey(IS_SWAP))
    {
      isSwap = savedInstanceState.getBoolean(IS_SWAP)
    }
  }

  // Maps raw payment type names to localized labels. Types matching a lowercased
  // PaymentOptionCreditCards name collapse into credit_card, unknown types are dropped and
  // duplicate labels are removed. With isGPReadyCheckNeeded, Google Pay is kept only if a
  // readiness check has returned true.
  fun sortPaymentTypes(paymentTypes: List<String>, isGPReadyCheckNeeded: Boolean = false): List<String>
  {
    val labels = paymentTypes.map { type ->
      if (PaymentOption.PaymentOptionCreditCards.values()
            .map { it.name.lowercase() }
            .contains(type)
      )
      {
        "credit_card"
      }
      else
      {
        type
      }
    }.mapNotNull {
      when (it)
      {
        PaymentMethodTypes.GOOGLEPAY.name.lowercase() ->
        {
          if (isGPReadyCheckNeeded)
          {
            if (isReadyToPay) getStringOrEmpty(R.string.google_pay) else null
          }
          else
          {
            getStringOrEmpty(R.string.google_pay)
          }
        }
        PaymentMethodTypes.PAYPAL.name.lowercase() -> getStringOrEmpty(R.string.paypal)
        PaymentMethodTypes.CREDIT_CARD.name.lowercase() -> getStringOrEmpty(R.string.credit_card)
        else -> null
      }
    }.distinct()

    // Puts Google Pay first and PayPal second; e.g. labels for
    // ["paypal","googlepay","credit_card"] come out as Google Pay, PayPal, credit card.
    return labels.sortedWith { o1, o2 ->
      when
      {
        o1 == getStringOrEmpty(R.string.google_pay) -> -1
        o2 == getStringOrEmpty(R.string.google_pay) -> 1
        o1 == getStringOrEmpty(R.string.paypal) -> -1
        o2 == getStringOrEmpty(R.string.paypal) -> 1
        else -> 1
      }
    }

  }

}
