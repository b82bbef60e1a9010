package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.parkgenius.ParkGenius.R

/**
 * The views of layout activity_splash, by id.
 */
val Activity.router_content: ChangeHandlerFrameLayout
    get() = findViewById(R.id.router_content)
