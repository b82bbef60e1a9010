/*
 * Shows the splash layout, attaches a Conductor router to its content container and makes
 * SplashFragment the router's root screen.
 */
package io.parking.core.ui.activities

import android.os.Bundle
import app.ui.AppBaseActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.scenes.splash.SplashFragment
import kotlinx.android.synthetic.main.activity_splash.router_content

class SplashActivity : AppBaseActivity() {

    private lateinit var router: Router
    override fun getScreenName() = "splash"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // No saved state is passed, so no earlier backstack is restored and the next line sets the
        // splash root on every create.
        router = Conductor.attachRouter(this, router_content, null)
        router.setRoot(RouterTransaction.with(SplashFragment()))
    }
}
