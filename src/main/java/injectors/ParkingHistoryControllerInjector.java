/*
 * Members injector for ParkingHistoryController; its nested Builder is the AndroidInjector factory
 * for it.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.session.ParkingHistoryController;

public interface ParkingHistoryControllerInjector extends AndroidInjector<ParkingHistoryController> {

    interface Builder extends AndroidInjector.Factory<ParkingHistoryController> {
    }
}
