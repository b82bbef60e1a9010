/*
 * Members injector for VehicleEditController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import vehicle.VehicleEditController;

public interface VehicleEditControllerInjector extends AndroidInjector<VehicleEditController> {

    interface Builder extends AndroidInjector.Factory<VehicleEditController> {
    }
}
