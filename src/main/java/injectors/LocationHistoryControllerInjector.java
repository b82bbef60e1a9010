package injectors;

import dagger.android.AndroidInjector;

import app.review.AppReviewBottomSheet;

/**
 * Members injector for AppReviewBottomSheet; its Builder creates the AndroidInjector.
 */
public interface LocationHistoryControllerInjector extends AndroidInjector<AppReviewBottomSheet> {

    interface Builder extends AndroidInjector.Factory<AppReviewBottomSheet> {
    }
}
