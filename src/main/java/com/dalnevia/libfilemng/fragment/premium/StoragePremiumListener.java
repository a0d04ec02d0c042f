package com.dalnevia.libfilemng.fragment.premium;

/**
 * Hears that the user asked for a premium feature of the storage screens (the product named).
 */
public interface StoragePremiumListener {
    void onPremiumRequested(String productId);
}
