/*
 * Members injector for FindParkingFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import findparking.FindParkingFragment;

public interface FindParkingFragmentInjector extends AndroidInjector<FindParkingFragment> {

    interface Builder extends AndroidInjector.Factory<FindParkingFragment> {
    }
}
