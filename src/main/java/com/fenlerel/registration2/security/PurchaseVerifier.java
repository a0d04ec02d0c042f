package com.fenlerel.registration2.security;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a store purchase: the purchase data must carry a valid SHA1withRSA signature made with
 * the private key belonging to the given (Base64, X.509) public key. Anything missing, malformed
 * or not matching fails the check.
 */
public final class PurchaseVerifier
    {
    private static final String TAG = "PurchaseVerifier";

    private PurchaseVerifier()
        {
        }

    public static boolean verify(String base64PublicKey, String signedData, String signature)
        {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            {
            return false;
            }
        try
            {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
            }
        catch (Exception e)
            {
            Log.w(TAG, "purchase signature not verified", e);
            return false;
            }
        }
    }
