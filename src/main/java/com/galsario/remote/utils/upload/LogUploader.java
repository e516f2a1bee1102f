package com.galsario.remote.utils.upload;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.UploadLogRequest;

import java.io.File;

/**
 * Sends the app's log to the cloud, where support can read it under the upload's code.
 */
public interface LogUploader {

    /**
     * logFile may be the log folder, whose newest file is sent; forced sends it even when the same
     * file was already sent.
     */
    void uploadLog(File logFile, ApiConfig config, UploadLogRequest.UploadReason reason, boolean forced);
}
