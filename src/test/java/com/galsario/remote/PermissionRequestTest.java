package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runtime permission requests through PermissionRequestFragment and PermissionRequester. No screen
 * of the app hosts the fragment yet; the test hosts it in a plain activity, as a host activity
 * started for its result would.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private static FragmentActivity request() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable(PermissionType.class.getSimpleName(), PermissionType.AV_RECORD_PERMISSION);
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(fragment, "permission").commitNow();
        return host;
    }

    private static void answer(FragmentActivity host, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
    }

    @Test
    public void grantedStorageEndsTheRequestWithSuccess() {
        FragmentActivity host = request();
        answer(host, PackageManager.PERMISSION_GRANTED);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }

    @Test
    public void deniedStorageEndsTheRequestCancelled() {
        FragmentActivity host = request();
        answer(host, PackageManager.PERMISSION_DENIED);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }

    @Test
    public void storageAlreadyGrantedIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity host = request();
        assertNull(shadowOf(host).getLastRequestedPermission());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }
}
