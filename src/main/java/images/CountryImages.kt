package images

import android.widget.ImageView

/**
 * Shows a country button's flag dimmed, as on a field that cannot be changed here.
 */
fun styleCountryImage(image: ImageView) {
    image.alpha = 0.5f
}
