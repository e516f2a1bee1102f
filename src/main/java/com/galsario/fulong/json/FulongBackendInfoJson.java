package com.galsario.fulong.json;

/**
 * What the back end tells about itself ("backend_info"): the capability bits of its servers.
 */
public class FulongBackendInfoJson {
    private Long src_capability;

    /** 0 when the key is absent. */
    public long getSrcCapability() {
        return src_capability != null ? src_capability : 0L;
    }
}
