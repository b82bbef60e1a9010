package io.parking.core.data.user

/**
 * The signed-in parker's account.
 */
data class User(
    val id: Long?,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phone: String?,
    val paypalId: Long? = null
)

/** How the account signs in. */
enum class UserType { PHONE, EMAIL }

/** E-mail accounts are those with an address; the others sign in by phone. */
val User.userType: UserType?
    get() = when {
        !email.isNullOrBlank() -> UserType.EMAIL
        !phone.isNullOrBlank() -> UserType.PHONE
        else -> null
    }
