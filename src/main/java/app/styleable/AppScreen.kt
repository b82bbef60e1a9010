package app.styleable

import android.app.Application
import app.di.AppComponent
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector

/**
 * The application: builds the component and hands its injector to every activity, fragment and
 * controller that asks.
 */
class AppScreen : Application(), HasAndroidInjector {

    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    override fun onCreate() {
        super.onCreate()
        AppComponent.Builder().seedInstance(this).build().inject(this)
    }

    override fun androidInjector(): AndroidInjector<Any> = androidInjector
}
