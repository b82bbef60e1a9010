/*
 * Members injector for PoiDetailFragment; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import findparking.PoiDetailFragment;

public interface PoiDetailFragmentInjector extends AndroidInjector<PoiDetailFragment> {

    interface Builder extends AndroidInjector.Factory<PoiDetailFragment> {
    }
}
