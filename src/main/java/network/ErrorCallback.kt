/*
 * Declares four callbacks with one shared signature. Callers that skip the defaulted request
 * record must pass the response by name, since it has no default.
 */
package network

import records.RequestRecord
import records.ResponseRecord

interface ErrorCallback {
    fun d(context: RequestRecord? = null, response: ResponseRecord?, e: Throwable? = null)
    fun e(context: RequestRecord? = null, response: ResponseRecord?, e: Throwable? = null)
    fun i(context: RequestRecord? = null, response: ResponseRecord?, e: Throwable? = null)
    fun w(context: RequestRecord? = null, response: ResponseRecord?, e: Throwable? = null)
}
