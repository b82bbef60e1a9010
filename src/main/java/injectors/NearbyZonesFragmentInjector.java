/*
 * Members injector for NearbyZonesFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import findparking.NearbyZonesFragment;

public interface NearbyZonesFragmentInjector extends AndroidInjector<NearbyZonesFragment> {

    interface Builder extends AndroidInjector.Factory<NearbyZonesFragment> {
    }
}
