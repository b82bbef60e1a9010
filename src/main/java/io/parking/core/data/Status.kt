package io.parking.core.data

/**
 * The state of a [Resource]: still loading, loaded, or failed.
 */
enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
