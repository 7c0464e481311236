/*
 * Talks to Google Play Billing. connect() opens the client and reads the purchases Play already
 * holds; launchPurchase() looks the product up and opens Play's purchase screen. Every purchase
 * that arrives, either way, is recorded in SettingsStore: "premium_unlock" sets paidUnlocked and
 * is acknowledged, any other product is a tip, consumed so it can be given again. Each recording
 * bumps revision, which HomeViewModel follows. Without Play (no billing service on the device)
 * setup fails, nothing is recorded and the app stays unpaid.
 */
package com.selvovex.hush.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.selvovex.hush.data.prefs.SettingsStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class BillingManager @Inject constructor(
    @ApplicationContext context: Context,
    private val settings: SettingsStore,
) : PurchasesUpdatedListener {

    private val _revision = MutableStateFlow(0)
    /** Changes whenever recorded purchases change. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun connect() {
        if (client.isReady) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingResponseCode.OK) return
                client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(),
                ) { queried, purchases ->
                    if (queried.responseCode == BillingResponseCode.OK) record(purchases)
                }
            }

            override fun onBillingServiceDisconnected() = Unit
        })
    }

    fun launchPurchase(activity: Activity, productId: String) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(ProductType.INAPP)
            .build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build(),
        ) { _, details ->
            // A failed query comes back with no details, and then nothing is launched.
            val found = details.firstOrNull() ?: return@queryProductDetailsAsync
            client.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found).build()),
                ).build(),
            )
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK && purchases != null) record(purchases)
    }

    private fun record(purchases: List<Purchase>) {
        // Pending purchases are recorded once Play reports them purchased.
        val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (purchased.isEmpty()) return
        for (purchase in purchased) {
            if (PREMIUM_UNLOCK in purchase.products) {
                settings.paidUnlocked = true
                if (!purchase.isAcknowledged) {
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                    ) { }
                }
            } else {
                settings.tipPromptShown = true
                client.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                ) { _, _ -> }
            }
        }
        _revision.value++
    }

    companion object {
        const val PREMIUM_UNLOCK = "premium_unlock"
    }
}
