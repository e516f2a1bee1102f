/*
 * Kinds of request that PermissionRequestFragment reads from its arguments bundle.
 */
package com.galsario.remote;

public enum PermissionType {
    AV_RECORD_PERMISSION, FILE_TRANSFER_PERMISSION
}
