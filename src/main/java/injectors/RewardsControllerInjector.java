/*
 * Members injector for VehicleListFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.vehicles.VehicleListFragment;

public interface RewardsControllerInjector extends AndroidInjector<VehicleListFragment> {

    interface Builder extends AndroidInjector.Factory<VehicleListFragment> {
    }
}
