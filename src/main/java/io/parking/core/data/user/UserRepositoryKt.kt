package io.parking.core.data.user

import io.parking.core.data.payments.PCIPaymentRepository
import retrofit2.HttpException

/**
 * The card store's token for the signed-in user: data, or the error and its message.
 */
suspend fun UserRepository.getPCITokenAsync(): PCIPaymentRepository.Response<String> =
    try {
        PCIPaymentRepository.Response(userService.getPCIToken()["token"], null, null)
    } catch (e: HttpException) {
        PCIPaymentRepository.Response(null, e.code().toString(), e.message())
    } catch (e: Exception) {
        PCIPaymentRepository.Response(null, e.javaClass.simpleName, e.message)
    }
