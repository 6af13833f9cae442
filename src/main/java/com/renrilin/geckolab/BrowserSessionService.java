/*
 * Foreground service that keeps a browser session going while the preference is on and at least
 * one client is attached. Activities register through the static attach, visible and detach calls,
 * which update a weak map of visibility flags shared with the running instance. A maintainer task
 * re-reads that map every 30 seconds and holds a partial wake lock only when no client is visible.
 * The network callback and the maintainer write the volatile status strings that report() joins
 * into a diagnostic text.
 */
package com.renrilin.geckolab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Date;
import java.util.WeakHashMap;

public class BrowserSessionService extends Service {
    static final String CHANNEL = "browser_session";
    static final int NOTIFICATION_ID = 6;
    static final String PREF = "browser_keep_connection";
    static final String STOP = "stop_browser_session";
    /**
     * This is set true only after startForeground succeeds and false in onDestroy.
     * startFromVisibleActivity reads it to avoid starting a running service again.
     */
    public static volatile boolean active;
    public static volatile String blockedState;
    /**
     * Keys are held weakly, so a client that is collected without calling detach drops out of the
     * map. If that empties the map, the maintainer stops the service on its next tick.
     */
    static final WeakHashMap<Object, Boolean> clients = new WeakHashMap<>();
    static BrowserSessionService instance;
    public static volatile String lastInterruption;
    public static volatile String networkStatus;
    public static volatile String status;
    ConnectivityManager.NetworkCallback callback;
    ConnectivityManager connectivity;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable maintain = new SessionMaintainer();
    boolean registered;
    PowerManager.WakeLock wake;

    static {
        status = "Detenido";
        networkStatus = "Sin diagnóstico de red";
        blockedState = "sin datos";
        lastInterruption = "Ninguna interrupción observada por Android";
    }

    /**
     * A missing preference counts as enabled, so the mode stays on until disable() writes false.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences("shield", MODE_PRIVATE).getBoolean(PREF, true);
    }

    static void attach(Object client) {
        clients.put(client, Boolean.TRUE);
    }

    /**
     * Only clients that are already attached are updated. Reposting the maintainer makes the wake
     * lock follow the change at once instead of waiting up to 30 seconds.
     */
    static void visible(Object client, boolean isVisible) {
        if (clients.containsKey(client)) {
            clients.put(client, isVisible);
        }
        if (instance != null && active) {
            instance.handler.removeCallbacks(instance.maintain);
            instance.handler.post(instance.maintain);
        }
    }

    static void detach(Context c, Object client) {
        clients.remove(client);
        if (clients.isEmpty()) {
            c.stopService(new Intent(c, BrowserSessionService.class));
        }
    }

    static void startFromVisibleActivity(Context c) {
        if (enabled(c) && !clients.isEmpty() && !active) {
            try {
                c.startForegroundService(new Intent(c, BrowserSessionService.class));
            } catch (RuntimeException ex) {
                status = "No se pudo iniciar: " + ex.getClass().getSimpleName();
            }
        }
    }

    static void disable(Context c) {
        // Writing false first makes every later start command and maintainer tick see the mode as
        // off.
        c.getSharedPreferences("shield", MODE_PRIVATE).edit().putBoolean(PREF, false).apply();
        c.stopService(new Intent(c, BrowserSessionService.class));
        status = "Desactivado por el usuario";
    }

    // The CPU is only needed while every attached client is in the background.
    static boolean needsCpu() {
        // Example: two clients both flagged false give true. If either client is true, or no
        // clients exist, the result is false.
        return !clients.isEmpty() && !clients.containsValue(Boolean.TRUE);
    }

    public void onCreate() {
        super.onCreate();
        instance = this;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL, "Mantener conexión del navegador", NotificationManager.IMPORTANCE_LOW));
        // With reference counting off, the maintainer can acquire the wake lock on every tick
        // without stacking holds, and a single release frees it.
        this.wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenrilinGecko:Session");
        this.wake.setReferenceCounted(false);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action lands here and turns the preference off for good, not
        // only for this run. Returning START_NOT_STICKY keeps the system from recreating the
        // service.
        if (intent != null && STOP.equals(intent.getAction())) {
            disable(this);
            return START_NOT_STICKY;
        } else if (!enabled(this) || clients.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            PendingIntent open = PendingIntent.getActivity(this, 60, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent off = PendingIntent.getService(this, 61, new Intent(this, BrowserSessionService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.shield).setContentTitle("Renrilin Web Browser · mantener conexión").setContentText("Sesión en segundo plano activa · puede consumir batería").setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(null, "Detener modo", off).build()).build();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(NOTIFICATION_ID, notice);
                }
                // The service is marked active only after startForeground succeeds. If that call
                // throws, active stays false, the reason is recorded and the service stops.
                active = true;
                status = "Servicio activo";
                observeNetwork();
                // Removing before posting keeps a single maintainer loop when start commands
                // repeat.
                this.handler.removeCallbacks(this.maintain);
                this.handler.post(this.maintain);
            } catch (RuntimeException ex) {
                status = "Servicio rechazado: " + ex.getClass().getSimpleName();
                stopSelf();
            }
            return START_NOT_STICKY;
        }
    }

    void observeNetwork() {
        // The flag stops repeated start commands from registering a second callback. It is set
        // only on success, so a failed registration is tried again on the next start.
        if (!this.registered) {
            this.connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            this.callback = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(android.net.Network network) {
                    BrowserSessionService.networkStatus = "Red disponible; comprobando capacidades";
                }

                public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities capabilities) {
                    BrowserSessionService.networkStatus = "Internet: " + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? "sí" : "no") + " · validada por Android: " + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "sí" : "no");
                }

                public void onLost(android.net.Network network) {
                    BrowserSessionService.networkStatus = "Android informa pérdida de red";
                    BrowserSessionService.lastInterruption = BrowserSessionService.networkStatus + " · " + new Date();
                }

                public void onBlockedStatusChanged(android.net.Network network, boolean blocked) {
                    BrowserSessionService.blockedState = blocked ? "sí" : "no";
                    if (blocked) {
                        BrowserSessionService.lastInterruption = "Red bloqueada por Android · " + new Date();
                    }
                }
            };
            try {
                this.connectivity.registerDefaultNetworkCallback(this.callback);
                this.registered = true;
            } catch (RuntimeException ex) {
                networkStatus = "Diagnóstico no disponible: " + ex.getClass().getSimpleName();
            }
        }
    }

    /**
     * Combines the shared status fields with the live power-saving, idle and battery-optimization
     * states, one line each.
     */
    static String report(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(POWER_SERVICE);
        return "Mantener conexión: " + (enabled(c) ? "ON" : "OFF") + "\n" + status + "\n" + networkStatus + "\nRed bloqueada por Android: " + blockedState + "\nÚltimo evento: " + lastInterruption + "\nAhorro de batería: " + (pm.isPowerSaveMode() ? "sí" : "no") + "\nModo reposo: " + (pm.isDeviceIdleMode() ? "sí" : "no") + "\nExento de optimización de batería: " + (pm.isIgnoringBatteryOptimizations(c.getPackageName()) ? "sí" : "no") + "\nEl estado de Android no confirma la conexión del sitio.";
    }

    public void onTaskRemoved(Intent root) {
        stopSelf();
    }

    public void onDestroy() {
        active = false;
        // A newer instance may already have replaced this one, so the field is cleared only if it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        this.handler.removeCallbacksAndMessages(null);
        if (this.wake != null && this.wake.isHeld()) {
            this.wake.release();
        }
        if (this.registered) {
            try {
                this.connectivity.unregisterNetworkCallback(this.callback);
            } catch (RuntimeException e) {
            }
        }
        this.registered = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Only the normal running message is reset. Failure and user-disabled messages remain for
        // report().
        if (status.equals("Servicio activo")) {
            status = "Detenido";
        }
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    class SessionMaintainer implements Runnable {
        public void run() {
            // Each tick re-checks the preference and the client set. Turning the mode off or
            // losing every client therefore ends the service within 30 seconds, or sooner when
            // visible() reposts.
            if (!BrowserSessionService.enabled(BrowserSessionService.this) || BrowserSessionService.clients.isEmpty()) {
                BrowserSessionService.this.stopSelf();
                return;
            }
            try {
                if (BrowserSessionService.needsCpu()) {
                    // The 90-second timeout outlasts the 30-second repost, so the lock is renewed
                    // before it expires. If the loop stops, the lock lapses by itself.
                    BrowserSessionService.this.wake.acquire(90000);
                } else if (BrowserSessionService.this.wake.isHeld()) {
                    BrowserSessionService.this.wake.release();
                }
            } catch (RuntimeException ex) {
                BrowserSessionService.status = "Servicio activo; CPU: " + ex.getClass().getSimpleName();
            }
            BrowserSessionService.this.handler.postDelayed(this, 30000);
        }
    }
}
