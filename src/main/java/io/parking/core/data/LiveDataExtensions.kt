package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * Observes again from scratch: the observer is removed first, so calling this on every view
 * creation never stacks observers.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
    removeObserver(observer)
    observe(owner, observer)
}

@JvmName("reObserveLiveData")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) = liveData.reObserve(owner, observer)

/**
 * Passes a value on only when it differs from the last one passed.
 */
fun <T> getDistinct(source: LiveData<T>): LiveData<T> {
    val distinct = MediatorLiveData<T>()
    var initialized = false
    var last: T? = null
    distinct.addSource(source) { value ->
        if (!initialized || value != last) {
            initialized = true
            last = value
            distinct.value = value
        }
    }
    return distinct
}
