/*
 * Tracks one runtime permission request for a fragment. A PermissionHandler chosen from the
 * PermissionType does the check and the request, while the requester remembers the request code
 * and whether an answer is still pending. requestPermission starts the flow. The fragment must
 * forward onRequestPermissionsResult or onActivityResult with the same code to finish it, after
 * which isDenied reports the outcome. Only one request may be outstanding at a time.
 */
package com.galsario.remote;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRequester {
  private static final Logger log = LoggerFactory.getLogger("ST-Streamer");

  private final Fragment fragment;

  private PermissionHandler permissionHandler;
  private int requestCode;
  private boolean requestPending = false;
  private boolean permissionDenied = false;

  /**
   * type must be one that createHandler maps to a handler, because the other methods call the
   * handler without a null check.
   */
  public PermissionRequester(Fragment fragment, PermissionType type) {
    this.fragment = fragment;
    permissionHandler = createHandler(type);
  }

  public static PermissionHandler createHandler(PermissionType permission) {
    log.trace("permission:{}", permission);
    if (permission == null)
      return null;

    // Only AV_RECORD_PERMISSION has a handler, which checks write access to external storage;
    // every other type yields null.
    switch (permission) {
      case AV_RECORD_PERMISSION:
        return new StoragePermissionHandler();
      default:
        return null;
    }
  }

  /**
   * Returns true when the outcome is known now, to be read from isDenied. Returns false when the
   * answer must still arrive through a forwarded callback, or when an earlier request is still
   * pending.
   */
  public boolean requestPermission(int requestCode) {
    this.requestCode = requestCode;
    if (requestPending) {
      log.warn("a request is still pending");
      return false;
    }
    if (permissionHandler.isGranted(fragment.getContext())) {
      permissionDenied = false;
      return true;
    }
    // true from the handler means the system answers later; StoragePermissionHandler always
    // returns true, so with it this path always waits for a callback.
    boolean asyncState = permissionHandler.requestFromFragment(fragment, requestCode);
    if (asyncState) {
      requestPending = asyncState;
      return false;
    }
    // Synchronous handlers decide the outcome by checking the grant again.
    if (!permissionHandler.isGranted(fragment.getContext())) {
      permissionDenied = true;
    } else {
      permissionDenied = false;
    }
    return true;
  }

  public boolean isDenied() {
    return permissionDenied;
  }


  /*
  Forward the Activity Result
 */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // A different code or no pending request leaves all state unchanged and returns false, so
    // stray results are not passed to the handler.
    if (this.requestCode != requestCode) {
      log.error("unexpected request code:{}", requestCode);
      return false;
    }
    if (!requestPending) {
      log.error("no request expected");
      return false;
    }
    // The handler sees the result before the grant is checked again, and the pending flag is
    // cleared once the codes match.
    permissionHandler.onPermissionResult(fragment.getContext(), resultCode, data);
    requestPending = false;
    // This only ever sets denied; a later grant is recorded by the next requestPermission call,
    // which resets it to false.
    if (!permissionHandler.isGranted(fragment.getContext())) {
      permissionDenied = true;
    }

    return true;
  }

  /*
  Forward the Permission Request Result
 */
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    if (this.requestCode != requestCode) {
      log.error("unexpected request code:{}", requestCode);
      return;
    }
    if (!requestPending) {
      log.error("no request expected");
      return;
    }
    // grantResults are not read; the outcome comes from checking the grant state again.
    requestPending = false;
    if (!permissionHandler.isGranted(fragment.getContext())) {
      permissionDenied = true;
    }
  }

  /**
   * Forwarded so a handler can react to the fragment stopping; the base implementation does
   * nothing.
   */
  public void onStop() {
    permissionHandler.onStop(fragment.getContext());
  }

  /**
   * Strategy for one permission: isGranted checks it, requestFromFragment starts a request and
   * returns whether the answer arrives later, and the optional hooks receive activity results and
   * the stop event.
   */
  public static abstract class PermissionHandler {
    int requestCode = 0;

    public void onPermissionResult(Context context, int resultCode, Intent data) {
    }

    public abstract boolean isGranted(Context context);

    public abstract boolean requestFromFragment(Fragment fragment, int requestCode);

    public void onStop(Context context) {
    }
  }

  public static class StoragePermissionHandler extends PermissionHandler {

    @Override
    public boolean isGranted(Context context) {
      return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean requestFromFragment(Fragment fragment, int requestCode) {
      // Below API 23 permissions are granted at install time, so no request is sent there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }

      return true;
    }
  }
}
