/*
 * Members injector for NearbyZonesBottomSheetFragment; its nested Builder is the AndroidInjector
 * factory that creates it.
 */
package injectors;

import dagger.android.AndroidInjector;

import findparking.NearbyZonesBottomSheetFragment;

public interface NearbyZonesBottomSheetFragmentInjector extends AndroidInjector<NearbyZonesBottomSheetFragment> {

    interface Builder extends AndroidInjector.Factory<NearbyZonesBottomSheetFragment> {
    }
}
