/*
 * Test double for com.miui.euicc's provider: answers EuiccCardReader.PROBE_METHOD with the status
 * and EID hash that a test sets, as the LPA hook on a phone does.
 */
package io.github.elteren.esimh4probe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

public class FakeLpaProvider extends ContentProvider {
    static volatile String status = "unknown";
    static volatile String eidHash;

    /** Registers the provider for this test with the card answer it gives. */
    static void answer(String cardStatus, String hash) {
        status = cardStatus;
        eidHash = hash;
        Robolectric.setupContentProvider(FakeLpaProvider.class, "com.miui.euicc.provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!EuiccCardReader.PROBE_METHOD.equals(method)) return null;
        Bundle reply = new Bundle();
        reply.putString("status", status);
        if (eidHash != null) reply.putString("eid_hash", eidHash);
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) {
        return 0;
    }
}
