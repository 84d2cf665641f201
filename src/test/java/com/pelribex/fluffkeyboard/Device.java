/*
 * Makes the Robolectric application look as a phone presents it to the app, with an Android ID, a
 * signing certificate, connected Wi-Fi and an in-memory keystore, and supplies test helpers. The
 * other helpers write settings, wipe stored data, trust a local TLS certificate, write a tiny PNG
 * and wait for callbacks. Tests that share files or sync call setUp first, because it also empties
 * FileProvider's static root cache, which would otherwise keep the previous test's folders.
 * Callbacks are collected through queue() and read with take(), which fails the test after 30
 * seconds.
 */
package com.pelribex.fluffkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.pelribex.fluffkeyboard.stubs.MemoryKeyStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The device around the app, as a phone has it: identity, keystore, Wi-Fi, trusted server. */
final class Device {
    /**
     * A relative path, resolved from the working directory; it is passed to KeyboardServer as its
     * themes file.
     */
    static final File THEMES = new File("stubs/themes.json");
    /**
     * Created on the first trustLocalTls call and reused by later runs while the file exists.
     */
    static final File KEYSTORE = new File("target/stub-tls.p12");
    /**
     * Used both as the store password and as the key password.
     */
    static final String PASSWORD = "changeit";
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** This install's Android ID and the app's signing certificate; the keystore and Wi-Fi. */
    static void setUp(String androidId) throws Exception {
        MemoryKeyStore.install();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The mutable package info is what the app's own package lookups return, so the signing
        // info set on it is visible to app code.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        // A fixed signature, so anything the app derives from it is the same on every run.
        shadowOf(signing).setSignatures(new Signature[] {new Signature("30820102a003020102")});
        info.signingInfo = signing;
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, available Wi-Fi network in the connected state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // FileProvider keeps its roots in a static cache; each test's app has its own folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * commit() writes synchronously, so the value is in place before the next call reads it.
     */
    static void prefs(String key, String value) { app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).commit(); }

    /** Everything the app stored is gone, as after clearing its data. */
    static void wipe() {
        app().deleteDatabase("fluffkeyboard.db");
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        // The "secure" preferences file is cleared as well as "settings".
        app().getSharedPreferences("secure", 0).edit().clear().commit();
        delete(app().getFilesDir());
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        // Children are deleted before their folder, so each folder is empty when it is removed;
        // the files folder itself is kept so the app can write there again.
        if (!f.equals(app().getFilesDir())) f.delete();
    }

    /** A self-signed certificate for localhost, made once with the JDK's keytool, trusted here. */
    static void trustLocalTls() throws Exception {
        if (!KEYSTORE.isFile()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            // A non-zero exit stops here instead of failing later when the missing store is
            // loaded.
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, because the client only needs to trust the server, not
        // present its own certificate.
        ssl.init(null, tmf.getTrustManagers(), null);
        // This replaces the default socket factory for every HttpsURLConnection in the JVM, so it
        // also holds for tests that run later.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** A 1x1 PNG written to a file. */
    static File png(File file) throws Exception {
        // Creates parent folders such as cache/rich, which FileProvider paths expect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Flag 0 is Base64.DEFAULT.
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        }
        return file;
    }

    /** Waits for a callback's arguments. */
    static Object[] take(BlockingQueue<Object[]> q) throws InterruptedException {
        // Returns null after 30 seconds, which is turned into a test failure here.
        Object[] r = q.poll(30, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no callback");
        return r;
    }

    /**
     * Unbounded, so a callback thread never blocks when it adds.
     */
    static BlockingQueue<Object[]> queue() { return new LinkedBlockingQueue<>(); }
}
