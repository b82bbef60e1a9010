package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import retrofit2.Call

/**
 * The terms documents, kept in memory: those in force for everyone, and those the signed-in user
 * has still to accept.
 */
class TermsAndConditionsRepository(
    private val service: TermsAndConditionsService,
    private val schedulerPool: SchedulerPool
) {
    private val allDocuments = MutableLiveData<Resource<List<TermsAndConditions>>>()
    private val unaccepted = MutableLiveData<Resource<List<TermsAndConditions>>>()

    /** The documents in force; fetched on first use if no refresh ran yet. */
    val documents: LiveData<Resource<List<TermsAndConditions>>>
        get() {
            if (allDocuments.value?.data == null) load(allDocuments, service::getDocuments)
            return allDocuments
        }

    val unacceptedDocuments: LiveData<Resource<List<TermsAndConditions>>>
        get() {
            load(unaccepted, service::getUnacceptedDocuments)
            return unaccepted
        }

    /** True while the signed-in user has documents to accept. */
    val termsStatus: Single<Boolean>
        get() = fetch(service::getUnacceptedDocuments).map { it.isNotEmpty() }

    fun acceptDocs(ids: List<String>): Disposable =
        Single.fromCallable { execute(service.accept(TermsAndConditionsService.Acceptance(ids))); ids }
            .subscribeOn(schedulerPool.io)
            .subscribe({ unaccepted.postValue(Resource.success(unaccepted.value?.data.orEmpty().filter { it.id !in ids })) }, { })

    /** Refreshes the documents in force, and with [loggedIn] those the user has to accept. */
    fun updateAllDocuments(loggedIn: Boolean) {
        load(allDocuments, service::getDocuments)
        if (loggedIn) load(unaccepted, service::getUnacceptedDocuments)
    }

    suspend fun insertUnacceptedDocuments(documents: List<TermsAndConditions>) {
        unaccepted.postValue(Resource.success(documents))
    }

    private fun load(target: MutableLiveData<Resource<List<TermsAndConditions>>>, call: () -> Call<List<TermsAndConditions>>) {
        target.postValue(Resource.loading(target.value?.data))
        fetch(call).subscribeOn(schedulerPool.io).subscribe(
            { target.postValue(Resource.success(it)) },
            { target.postValue(Resource.error(it.message ?: "Terms load failed", target.value?.data, Resource.Error(500))) }
        )
    }

    private fun fetch(call: () -> Call<List<TermsAndConditions>>): Single<List<TermsAndConditions>> =
        Single.fromCallable { execute(call()) ?: emptyList() }

    private fun <T> execute(call: Call<T>): T? {
        val response = call.execute()
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code()}: ${response.errorBody()?.string()}")
        return response.body()
    }
}
