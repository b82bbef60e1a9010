/*
 * Exposes terms documents, the acceptance status and the current user to the UI by passing calls
 * through to the two repositories.
 */
package terms

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TermsViewModel constructor(private val userRepository: UserRepository, private val termsRepository:
TermsAndConditionsRepository) : ViewModel()
{

    var disposable: Disposable? = null

    /**
     * Each read returns the repository's documents LiveData; nothing is cached here.
     */
    val documents: LiveData<Resource<List<TermsAndConditions>>>
        get()
        {
            return termsRepository.documents
        }

    // Observed on the main thread, subscribed on the io scheduler.
    val termsStatus: Single<Boolean>
        get()
        {
            return termsRepository.termsStatus.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        }

    fun acceptDocs(docs: List<String>): Disposable
    {
        // Returns the Disposable created by the repository; disposing it is left to the caller.
        return termsRepository.acceptDocs(docs)
    }

    /**
     * Get user.
     */
    val user: LiveData<User>
        get() = Transformations.map(userRepository.load()) {
            // Each read of user calls load() again and wraps the result in a new mapping, so
            // observers should read the property once.
            it.toUser()
        }

    private fun Resource<*>.toUser(): User?
    {
        // Null data maps to null; data of any other type throws ClassCastException.
        return this.data as User?
    }

}
