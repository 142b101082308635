/*
 * Creates the shared Checkout Billing object for in-app purchases. It is bound to the application
 * context, and its configuration supplies the public key constant for purchase verification. The
 * billing field stays null until initialize runs.
 */
package com.drabetix.clapp.data;

import android.support.annotation.NonNull;

import com.drabetix.clapp.Clapp;

import org.solovyev.android.checkout.Billing;

public class InAppBilling {
    static final String InAppPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final String SKU = "basic_paid_features";
    static Billing billing;

    public static void initialize() {
        billing = new Billing(Clapp.getApplicationContext(), new Billing.DefaultConfiguration() {

            @Override
            @NonNull
            public String getPublicKey() {
                return InAppPublicKey;
            }
        });

    }
}
