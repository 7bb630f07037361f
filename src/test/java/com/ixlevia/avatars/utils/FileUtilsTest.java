/*
 * Checks that FileUtils.getRealPathFromUri maps an external storage document Uri with a primary:
 * id to a file path under the external storage directory. Robolectric's package manager is first
 * given a provider for the documents provider interface under the external storage authority.
 */
package com.ixlevia.avatars.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.ixlevia.avatars.core.AvatarsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void anExternalStorageDocumentResolvesToItsPathOnTheVolume() {
        // the device's documents provider for external storage
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "com.android.externalstorage.documents";
        // DocumentsContract.isDocumentUri accepts a Uri only when an installed provider with its
        // authority answers PROVIDER_INTERFACE, so without this registration the Uri would not
        // count as a document.
        shadowOf(AvatarsApplication.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);

        // The id names volume primary and then the path inside it, so the result is the external
        // storage directory followed by /DCIM/a.jpg.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg");
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/DCIM/a.jpg",
                FileUtils.getRealPathFromUri(document));
    }
}
