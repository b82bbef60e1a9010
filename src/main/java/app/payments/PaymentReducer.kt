/*
 * Folds fetched-data actions into a CardListViewModel.ViewState. Each action class wraps one
 * Resource, and reduce copies that value into the matching state field while leaving every other
 * field as it was. Unknown actions, and actions whose value is null, return the incoming state
 * instance unchanged. Each action class overrides equals, hashCode and toString by hand around its
 * single wrapped Resource.
 */
package app.payments

import app.ui.ValueHolder
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet

/**
 * Card list redux-like reducer.
 */
class PaymentReducer
{
    companion object
    {
        /**
         * Action: CardsFetched
         */
        data class CardsFetchedAction constructor(val cards: Resource<List<Card>>) : ValueHolder<Resource<List<Card>>>(cards)
        {
            /**
             * Equality rests on the wrapped Resource alone, matching hashCode, so two actions
             * holding equal resources compare equal and hash alike.
             */
            @Override
            override fun equals(other: Any?): Boolean
            {
                if (this === other)
                {
                    return true
                }

                if (other !is CardsFetchedAction)
                {
                    return false
                }

                if (cards != other.cards)
                {
                    return false
                }

                return true
            }

            @Override
            override fun hashCode(): Int
            {
                return cards.hashCode()
            }

            @Override
            override fun toString(): String
            {
                // The printed name is ActionAvailableCardsFetched, not the class name, so search
                // logs for that text.
                return "ActionAvailableCardsFetched(cards=$cards)"
            }
        }

        /**
         * Action: WalletsFetched
         */
        data class WalletsFetchedAction constructor(val wallets: Resource<List<Wallet>>) : ValueHolder<Resource<List<Wallet>>>(wallets)
        {
            /**
             * The same single-field equality as CardsFetchedAction, applied to the wallets
             * Resource.
             */
            @Override
            override fun equals(other: Any?): Boolean
            {
                if (this === other)
                {
                    return true
                }

                if (other !is WalletsFetchedAction)
                {
                    return false
                }

                if (wallets != other.wallets)
                {
                    return false
                }

                return true
            }

            @Override
            override fun hashCode(): Int
            {
                return wallets.hashCode()
            }

            @Override
            override fun toString(): String
            {
                // As with the cards action, the printed name is ActionAvailableWalletsFetched
                // rather than the class name.
                return "ActionAvailableWalletsFetched(wallets=$wallets)"
            }
        }

        /**
         * Action: UserFetched
         */
        data class UserFetchedAction constructor(val user: Resource<User>) : ValueHolder<Resource<User>>(user)
        {

            @Override
            override fun equals(other: Any?): Boolean
            {
                if (this === other)
                {
                    return true
                }

                if (other !is UserFetchedAction)
                {
                    return false
                }

                if (user != other.user)
                {
                    return false
                }

                return true
            }

            @Override
            override fun hashCode(): Int
            {
                return user.hashCode()
            }

            @Override
            override fun toString(): String
            {
                return "ActionUserFetched(user=$user)"
            }
        }
    }

    /**
     * Reduce an action into a new state.
     */

    fun reduce(state: CardListViewModel.ViewState, action: ValueHolder<*>): CardListViewModel.ViewState
    {
        // Dispatch is by runtime class, so any other ValueHolder falls to the else branch.
        when (action)
        {

            is CardsFetchedAction          ->
            {
                // A null value returns the same state instance, so observers comparing by identity
                // see no change.
                val cards = action.value ?: return state
                val result: CardListViewModel.ViewState
                // copy keeps every other field, so cards, wallets and user can arrive in any order
                // without overwriting each other.
                result = state.copy(availableCards = cards)
                return result
            }

            is WalletsFetchedAction        ->
            {
                val wallets = action.value ?: return state
                val result: CardListViewModel.ViewState
                result = state.copy(availableWallets = wallets)
                return result
            }

            is UserFetchedAction           ->
            {
                // Same rule as above: a null user keeps the current state, and otherwise only the
                // user field is replaced.
                val user = action.value ?: return state
                val result: CardListViewModel.ViewState
                result = state.copy(user = user)
                return result
            }

            else                           ->
            {
                // Any unrecognized action passes through with the state untouched.
                return state
            }
        }
    }
}
