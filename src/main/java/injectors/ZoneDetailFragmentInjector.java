/*
 * Members injector for ZoneDetailFragment; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import zone.detail.ZoneDetailFragment;

public interface ZoneDetailFragmentInjector extends AndroidInjector<ZoneDetailFragment> {

    interface Builder extends AndroidInjector.Factory<ZoneDetailFragment> {
    }
}
