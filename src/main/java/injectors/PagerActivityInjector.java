/*
 * Members injector for PagerActivity; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.scenes.pager.PagerActivity;

public interface PagerActivityInjector extends AndroidInjector<PagerActivity> {

    interface Builder extends AndroidInjector.Factory<PagerActivity> {
    }
}
