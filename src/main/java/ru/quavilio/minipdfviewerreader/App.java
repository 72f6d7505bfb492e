/*
 * Starts the application process. It hands out two shared executors through static getters. In
 * onCreate it updates the security provider, initialises preferences and the dialog helper,
 * applies the saved night mode, and activates Yandex Metrica analytics.
 */
package ru.quavilio.minipdfviewerreader;

import android.app.Application;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;

public class App extends Application {

    /**
     * Created once when the class loads and shared across the app; being private, they are reached
     * only through the two getters below.
     */
    private static final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
    private static final MainExecutor mainThreadExecutor = new MainExecutor();

    public static BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static MainExecutor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //If Android version lower Q we handle split apk from Google Play
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            Toast.makeText(this, R.string.error_install_from_play, Toast.LENGTH_LONG).show();
            // Returning here skips the rest of onCreate, so Prefs and DialogHelper are not
            // initialised and Prefs.getInstance() returns null.
            return;
        }

        try {
            // Asks Google Play services to update the security provider, then builds a TLSv1.2
            // context with the default key managers, trust managers and random source. Any of the
            // four caught failures is only logged and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            final SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        // Must come before the night-mode lookup below, because Prefs.getInstance returns null
        // until initInstance has run.
        Prefs.initInstance(this);
        DialogHelper.initInstance();
        if (Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build();
        // Analytics is activated with the application context, and activity tracking is hooked to
        // this Application.
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);


    }
}
