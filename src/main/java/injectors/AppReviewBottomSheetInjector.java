/*
 * Members injector for AppReviewBottomSheet; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.review.AppReviewBottomSheet;

public interface AppReviewBottomSheetInjector extends AndroidInjector<AppReviewBottomSheet> {

    interface Builder extends AndroidInjector.Factory<AppReviewBottomSheet> {
    }
}
