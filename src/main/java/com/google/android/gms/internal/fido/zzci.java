/*
 * Static helpers that return the app's files directory with one delayed retry, report whether the
 * process is isolated, and build a content Uri under a fixed key. Both caches are class-level
 * statics: the isolation flag is computed on the first call and reused, and the Uri map is read
 * and filled under the class lock.
 */
package com.google.android.gms.internal.fido;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import java.io.File;

public final class zzci {
    public static final int zza;
    private static Boolean isolatedCache;
    private static final ArrayMap<String, Uri> uriCache;

    static {
        zza = 0;
        uriCache = new ArrayMap<>();
    }

    public static File zza(Context context) {
        File filesDir = context.getFilesDir();
        // A null directory gets one retry after 100 ms. A second null throws
        // IllegalStateException, so callers never receive null.
        if (filesDir == null) {
            SystemClock.sleep(100);
            filesDir = context.getFilesDir();
            if (filesDir == null) {
                throw new IllegalStateException("getFilesDir returned null twice.");
            }
        }
        return filesDir;
    }

    // Whether this process runs isolated; cached after the first check.
    public static boolean zzb() {
        Boolean isolated = isolatedCache;
        if (isolated == null) {
            // From API 28 the platform method is called directly. Below that it is looked up by
            // reflection, and a ReflectiveOperationException is treated as not isolated; that
            // answer is cached as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isolated = Process.isIsolated();
                isolatedCache = isolated;
            } else {
                try {
                    Object result = Process.class.getMethod("isIsolated").invoke(Process.class);
                    if (result == null) {
                        throw new NullPointerException();
                    }
                    isolated = (Boolean) result;
                    isolatedCache = isolated;
                } catch (ReflectiveOperationException ex) {
                    isolated = false;
                    isolatedCache = isolated;
                }
            }
        }
        return isolated;
    }

    public static synchronized Uri zzc(String str) {
        synchronized (zzci.class) {
            Uri uri = uriCache.get("com.google.android.gms.fido");
            // The Uri is parsed once and stored, so every later call returns the same cached
            // instance.
            if (uri == null) {
                uri = Uri.parse("content://com.google.android.gms.phenotype/" + Uri.encode("com.google.android.gms.fido"));
                uriCache.put("com.google.android.gms.fido", uri);
            }
            return uri;
        }
    }
}
