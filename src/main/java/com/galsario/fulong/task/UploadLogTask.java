package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.api.UploadResultRequest;
import com.galsario.fulong.json.FulongUploadLogJson;
import com.galsario.fulong.response.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Uploads a log file: asks the cloud for an upload, puts the file where it says, then reports the
 * upload done under its code.
 */
public class UploadLogTask extends FulongTask {
    private final File file;
    private final UploadLogRequest.UploadReason reason;
    private String sessionCode;

    public UploadLogTask(ApiConfig config, File file, UploadLogRequest.UploadReason reason) {
        super(config);
        this.file = file;
        this.reason = reason;
    }

    @Override
    protected ApiRequest createRequest() {
        return new UploadLogRequest.Builder(getConfig(), reason).build();
    }

    @Override
    protected ApiRequest onSuccess(ApiRequest sent, ApiResponse response) {
        if (sent instanceof UploadLogRequest) {
            FulongUploadLogJson upload = response.getResult();
            sessionCode = upload.getSessionCode();
            return new LogFileRequest(getConfig(), upload.getUploadUrl(), read(file));
        }
        if (sent instanceof LogFileRequest) {
            return new UploadResultRequest(getConfig(), sessionCode, 1);
        }
        return null;
    }

    /** The code the cloud gave this upload; support asks for it. */
    public String getSessionCode() {
        return sessionCode;
    }

    private static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** The log file itself, put to the address the cloud gave. */
    private static class LogFileRequest extends ApiRequest {
        LogFileRequest(ApiConfig config, String uploadUrl, String content) {
            super(config);
            setBaseUrl(uploadUrl);
            setBody(content);
        }

        @Override
        public HttpMethod getMethod() {
            return HttpMethod.PUT;
        }

        @Override
        public String getContentType() {
            return "text/plain;charset=utf-8";
        }

        @Override
        public String getActionName() {
            return "upload_file";
        }
    }
}
