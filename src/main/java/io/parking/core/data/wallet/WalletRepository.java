package io.parking.core.data.wallet;

import androidx.lifecycle.LiveData;

import java.util.List;

import io.parking.core.data.Resource;
import io.parking.core.data.payments.ApiResourcesKt;
import io.parking.core.data.session.SessionRepository;

/**
 * The wallet offers and the user's wallets, read from the server each time.
 */
public class WalletRepository {
    private final WalletService service;

    public WalletRepository(WalletService service) {
        this.service = service;
    }

    public LiveData<Resource<List<Offer>>> getOffers() {
        return ApiResourcesKt.toResource(service.getOffers());
    }

    public LiveData<Resource<List<Wallet>>> getWallets() {
        return ApiResourcesKt.toResource(service.getWallets());
    }

    public LiveData<Resource<Wallet>> getWallet(long id) {
        return ApiResourcesKt.toResource(service.getWallet(id));
    }

    /**
     * Sets the wallet's funding source and reload amount (null: no automatic reload).
     */
    public LiveData<Resource<Wallet>> updateWallet(long walletId, SessionRepository.PaymentData paymentData, boolean useConfirmCode, Float rechargeAmount) {
        return ApiResourcesKt.toResource(service.updateWallet(walletId, new WalletService.WalletUpdate(paymentData, useConfirmCode, rechargeAmount)));
    }

    /**
     * Buys the offer offerId with the payment given; tip is the reload amount chosen.
     */
    public LiveData<Resource<Wallet>> createWallet(long offerId, SessionRepository.PaymentData paymentData, float total, float tip) {
        return ApiResourcesKt.toResource(service.createWallet(new WalletService.WalletPurchase(offerId, paymentData, total, tip)));
    }
}
