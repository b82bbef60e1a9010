/*
 * Gives UI callers settings as LiveData of Resource states. loadSettings subscribes to the
 * provider's Single on the io scheduler and delivers results on the main thread. currentSettings
 * and fetchSettingsAsync pass straight through to the provider. Each loadSettings call returns a
 * fresh LiveData, so callers must observe the instance they get back.
 */
package app.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.disposables.Disposable

class AppSettingsRepository(private val schedulerPool: SchedulerPool,
                            private val appSettingsProvider: AppSettingsProvider) {
    val currentSettings: AppSettings
        get() = appSettingsProvider.settings

    /**
     * Holds only the latest subscription. Each loadSettings call overwrites it, and each request
     * disposes only its own subscription when it ends.
     */
    private var disposable: Disposable? = null

    fun loadSettings(cacheOnly: Boolean = false): LiveData<Resource<AppSettings>> {
        val appSettings = MutableLiveData<Resource<AppSettings>>()
        // Declared before assignment so the doFinally lambda can capture it. doFinally then
        // disposes this subscription after success, error or disposal.
        var request: Disposable? = null
        request = appSettingsProvider.observeSettings(cacheOnly)
            .doOnSubscribe { appSettings.postLoading() }
            .subscribeOn(schedulerPool.io)
            .observeOn(schedulerPool.mainThread)
            .doFinally { disposeRequest(request) }
            .subscribe({ postSuccess(appSettings, it) }, { postError(appSettings, it) })
        disposable = request
        return appSettings
    }

    /**
     * Uses postValue because doOnSubscribe sits above subscribeOn, so it runs on the io thread,
     * where setValue is not allowed.
     */
    private fun MutableLiveData<Resource<AppSettings>>.postLoading() {
        postValue(Resource.loading(null))
    }

    private fun disposeRequest(request: Disposable?) {
        request?.dispose()
    }

    /**
     * Setting value directly is allowed here because observeOn moved delivery to the main thread.
     */
    private fun postSuccess(appSettings: MutableLiveData<Resource<AppSettings>>, settings: AppSettings) {
        appSettings.value = Resource.success(settings)
    }

    private fun postError(appSettings: MutableLiveData<Resource<AppSettings>>, e: Throwable) {
        // The fixed message is used only when the Throwable has no message of its own.
        appSettings.value = Resource.error(e.message ?: "Configuration load failed", null, Resource.Error(500))
    }

    suspend fun fetchSettingsAsync(cacheOnly: Boolean = false) = appSettingsProvider.fetchAsync(cacheOnly)
}
