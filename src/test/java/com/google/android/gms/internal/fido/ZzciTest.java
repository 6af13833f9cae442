/*
 * Checks four behaviours of zzci in one Robolectric test. zza returns the context's files
 * directory, asks a second time when the first answer is null, and throws IllegalStateException
 * when the answer stays null. zzb stays false even after the process is marked isolated. zzc
 * builds the phenotype content URI once and returns that same instance for any later argument.
 */
package com.google.android.gms.internal.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ZzciTest {
    @Test
    public void filesDirWithOneRetryCachedIsolationAndCachedPhenotypeUri() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getFilesDir(), zzci.zza(app));
        // A one-element array serves as a mutable counter for the anonymous wrapper: null on the
        // first call, "/late" on every later call.
        int[] asked = {0};
        assertEquals(new File("/late"), zzci.zza(new ContextWrapper(app) {
            @Override public File getFilesDir() { return asked[0]++ == 0 ? null : new File("/late"); }
        }));
        assertThrows(IllegalStateException.class, () -> zzci.zza(new ContextWrapper(app) {
            @Override public File getFilesDir() { return null; }
        }));
        assertFalse(zzci.zzb());
        ShadowProcess.setIsIsolated();
        assertFalse(zzci.zzb());
        // The argument does not show in the URI, and the assertSame below shows that a second call
        // with a different argument returns the cached object.
        Uri uri = zzci.zzc("any");
        assertEquals("content://com.google.android.gms.phenotype/com.google.android.gms.fido", uri.toString());
        assertSame(uri, zzci.zzc("other"));
    }
}
