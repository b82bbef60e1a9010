package kotlinx.android.synthetic.main.activity_controller

import android.app.Activity
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.parkgenius.ParkGenius.R

/**
 * The views of layout activity_controller, by id.
 */
val Activity.controllerRoot: ChangeHandlerFrameLayout
    get() = findViewById(R.id.controllerRoot)
