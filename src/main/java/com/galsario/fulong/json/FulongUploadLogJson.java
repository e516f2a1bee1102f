package com.galsario.fulong.json;

/**
 * Answer of a log upload request: the code of this upload and where to put the log file.
 */
public class FulongUploadLogJson {
    private String session_code;
    private String upload_url;

    public String getSessionCode() {
        return session_code;
    }

    public String getUploadUrl() {
        return upload_url;
    }
}
