package com.galsario.fulong;

import com.google.gson.Gson;

/**
 * One Gson for all answers and bodies of the cloud API.
 */
public final class GsonHolder {
    private static final Gson GSON = new Gson();

    private GsonHolder() {
    }

    public static Gson getInstance() {
        return GSON;
    }
}
