package io.parking.core.data.user;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import io.parking.core.data.Resource;
import io.parking.core.data.api.ApiErrorResponse;
import io.parking.core.data.api.ApiResponse;
import io.parking.core.data.api.ApiSuccessResponse;
import io.parking.core.data.auth.TokenClient;
import io.parking.core.data.payments.ApiResourcesKt;

/**
 * The signed-in user, loaded from the backend and kept in memory until forced, changed or signed
 * out (the kept user belongs to the access token it was loaded with).
 * Written in Java so that callers may read userIdLiveData as a property or by its getter, and as
 * nullable or not.
 */
public class UserRepository {
    private final UserService userService;
    private final TokenClient tokenClient;
    private volatile User user;
    private volatile String userToken;

    public UserRepository(UserService userService, TokenClient tokenClient) {
        this.userService = userService;
        this.tokenClient = tokenClient;
    }

    public LiveData<Resource<User>> load() {
        return load(false);
    }

    /** The kept user, or with [force] (or none kept) the backend's. */
    public LiveData<Resource<User>> load(boolean force) {
        MediatorLiveData<Resource<User>> result = new MediatorLiveData<>();
        String token = tokenClient.getToken();
        User cached = token.equals(userToken) ? user : null;
        if (cached != null && !force) {
            result.setValue(Resource.Companion.success(cached));
            return result;
        }
        result.setValue(Resource.Companion.loading(cached));
        LiveData<ApiResponse<User>> call = userService.getUser();
        result.addSource(call, response -> {
            result.removeSource(call);
            if (response instanceof ApiSuccessResponse) {
                user = ((ApiSuccessResponse<User>) response).getBody();
                userToken = token;
                result.setValue(Resource.Companion.success(user));
            } else {
                result.setValue(error(response, cached));
            }
        });
        return result;
    }

    /** The user's id once loaded (null while loading or signed out). */
    public LiveData<Long> getUserIdLiveData() {
        return Transformations.map(load(false), resource -> resource.getData() == null ? null : resource.getData().getId());
    }

    public LiveData<Resource<UserService.UserUpdates>> update(UserService.UserUpdates updates) {
        MediatorLiveData<Resource<UserService.UserUpdates>> result = new MediatorLiveData<>();
        result.setValue(Resource.Companion.loading(null));
        LiveData<ApiResponse<UserService.UserUpdates>> call = userService.update(updates);
        result.addSource(call, response -> {
            result.removeSource(call);
            if (response instanceof ApiSuccessResponse) {
                user = null;
                result.setValue(Resource.Companion.success(((ApiSuccessResponse<UserService.UserUpdates>) response).getBody()));
            } else {
                result.setValue(error(response, null));
            }
        });
        return result;
    }

    UserService getUserService() {
        return userService;
    }

    /** The one-time token that opens the PayPal linking page. */
    public LiveData<Resource<PayPalToken>> getPayPalToken() {
        return ApiResourcesKt.toResource(userService.getPayPalToken());
    }

    private static <T> Resource<T> error(ApiResponse<?> response, T data) {
        if (response instanceof ApiErrorResponse) {
            ApiErrorResponse<?> error = (ApiErrorResponse<?>) response;
            return Resource.Companion.error(error.getErrorMessage(), data, new Resource.Error(error.getCode()));
        }
        return Resource.Companion.error("Empty response", data, new Resource.Error(500));
    }
}
