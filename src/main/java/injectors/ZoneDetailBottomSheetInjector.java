/*
 * Members injector for ZoneDetailBottomSheet; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import findparking.ZoneDetailBottomSheet;

public interface ZoneDetailBottomSheetInjector extends AndroidInjector<ZoneDetailBottomSheet> {

    interface Builder extends AndroidInjector.Factory<ZoneDetailBottomSheet> {
    }
}
