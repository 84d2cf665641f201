/*
 * Builds a device identifier by hashing the Android ID together with a SHA-256 fingerprint of the
 * app's signing certificate, then derives a short display code and a JSON description from it.
 * Each call recomputes the hashes, and any failure is rethrown unchecked.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Stable device identifier derived from the Android ID and the app signing certificate. */
public final class DeviceIdentity {
    /**
     * Uses the first listed APK signer when there are several, otherwise the first entry of the
     * signing history. The result is 64 lowercase hex characters.
     */
    public static String deviceId(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = p.signingInfo;
            Signature sig = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners()[0]
                    : signingInfo.getSigningCertificateHistory()[0];
            String cert = hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()));
            return hex(MessageDigest.getInstance("SHA-256").digest(("FluffKeyboard-device-v1|" + androidId + "|" + cert).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Takes the first 12 hex characters in upper case, grouped by four: a hash starting
     * "ab12cd34ef56" gives "AB12-CD34-EF56".
     */
    public static String code(Context ctx) { String h=deviceId(ctx).toUpperCase(Locale.ROOT); return h.substring(0,4)+"-"+h.substring(4,8)+"-"+h.substring(8,12); }
    /**
     * Calls deviceId twice, once directly and once through code. Both calls give the same value.
     */
    public static JSONObject json(Context ctx) throws Exception {
        JSONObject o=new JSONObject(); o.put("deviceId",deviceId(ctx)); o.put("code",code(ctx));
        o.put("manufacturer",Build.MANUFACTURER); o.put("model",Build.MODEL); o.put("device",Build.DEVICE);
        o.put("sdk",Build.VERSION.SDK_INT); o.put("appVersion","0.2.23"); o.put("versionCode",23); return o;
    }
    /**
     * Writes each byte as two lowercase hex digits, with negative bytes shown unsigned, so a
     * 32-byte digest becomes 64 characters.
     */
    private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x));return s.toString();}
}
