package extensions

import android.app.Activity
import com.visa.SensoryBrandingView
import io.parking.core.data.payments.cards.Card
import java.util.Locale

/**
 * Plays the card network's sensory branding after a Visa card payment or save, then runs
 * [onEnd]; for any other card, or none, [onEnd] runs at once.
 */
fun SensoryBrandingView.playSensoryBranding(activity: Activity?, card: Card?, onEnd: () -> Unit) {
    if (activity == null || card?.type?.lowercase(Locale.ROOT) != "visa") {
        onEnd()
        return
    }
    animate { onEnd() }
}
