/*
 * Members injector for AppBaseActivity; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.ui.AppBaseActivity;

public interface AppBaseActivityInjector extends AndroidInjector<AppBaseActivity> {

    interface Builder extends AndroidInjector.Factory<AppBaseActivity> {
    }
}
