package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Response of the payment messages: the base fields plus the card number, issuer and reference.
 */
public abstract class TransResponse extends BaseResponse {
    private String cardNo;
    private String issuerName;
    private String refNo;

    @Override
    void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        cardNo = BundleReader.getString(bundle, "response_card_no");
        issuerName = BundleReader.getString(bundle, "response_issuer_name");
        refNo = BundleReader.getString(bundle, "response_ref_no");
    }

    @Override
    @NonNull
    Bundle toBundle(@NonNull Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("response_card_no", cardNo);
        bundle.putString("response_issuer_name", issuerName);
        bundle.putString("response_ref_no", refNo);
        return bundle;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getRefNo() {
        return refNo;
    }
}
