/*
 * Converts Session.SESSION_TYPE values to and from JSON strings with Gson, building a new Gson
 * instance on every call.
 */
package com.galsario.remote.utils;

import com.google.gson.Gson;
import com.galsario.remote.session.builder.Session;

public class SessionTypeJsonConverter {

    public Session.SESSION_TYPE fromJson(String json){
        return new Gson().fromJson(json,Session.SESSION_TYPE.class);
    }

    public String toJson(Session.SESSION_TYPE type){
        return new Gson().toJson(type);
    }
}
