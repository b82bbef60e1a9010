package io.parking.core.data.auth

/**
 * Why a code or PIN was not taken.
 */
open class CredentialException(message: String? = null) : Exception(message)

/** The server refused the code or PIN. */
class WrongCredentialException(message: String?) : CredentialException(message)

/** The server could not be asked, or answered with an error other than a refusal. */
class UnknownErrorException(message: String?) : CredentialException(message)

/** The input has not the length the code or PIN needs. */
class InvalidInputException(val desiredLength: Int) : CredentialException("Input must have $desiredLength digits")

/** The PIN typed again differs from the first one. */
class MismatchedInputException : CredentialException("Inputs do not match")
