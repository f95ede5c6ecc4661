package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Works out the 11-character app hash that a sign-up SMS must carry for the SMS retriever to hand
 * it to this app. The hash is taken over "<package name> <signing certificate as hex>" with
 * SHA-256; its base64 form, cut to 11 characters, is the code the server puts in the SMS.
 */
public class AppSignatureHelper {
    private static final String TAG = "AppSignatureHelper";

    private Context context;

    public AppSignatureHelper(Context context) {
        this.context = context;
    }

    /**
     * Gives one hash for each certificate the package is signed with, or an empty list when the
     * package manager cannot tell.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> hashes = new ArrayList<>();
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    String appHash = computeHash(packageName + " " + signature.toCharsString());
                    if (appHash != null) {
                        hashes.add(appHash);
                        Log.d(TAG, "app hash for " + packageName + ": " + appHash);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info for " + packageName, e);
        }
        return hashes;
    }

    private String computeHash(String packageAndSignature) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageAndSignature.getBytes(StandardCharsets.UTF_8));
            // 9 bytes make exactly 12 base64 characters, enough for the 11 that are kept
            String encoded = Base64.encodeToString(digest, 0, 9, Base64.NO_PADDING | Base64.NO_WRAP);
            return encoded.substring(0, 11);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA-256 not available", e);
            return null;
        }
    }
}
