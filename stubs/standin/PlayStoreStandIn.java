// Stand-in for the Play Store's in-app billing service (the store's side of
// IInAppBillingService). It ANSWERS UNPAID: getPurchases lists only the owned SKUs, a list that
// starts empty, and getBuyIntent answers billing unavailable (3) with no BUY_INTENT. The list is
// package-private, so only a test placed in package standin can add to it; nothing in the app,
// the start, a setting or a date does.
// Tests and the start bind it behind action com.android.vending.billing.InAppBillingService.BIND,
// package com.android.vending, e.g. with
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Owned SKUs: empty; only test code in package standin adds to it.
    final ArrayList<String> ownedSkus = new ArrayList<String>();

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : ownedSkus) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            items.add(sku);
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
