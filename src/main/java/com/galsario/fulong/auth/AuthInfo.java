package com.galsario.fulong.auth;

/**
 * How the cloud wants the password hashed on the next sign-in of this account ("auth_info" of the
 * sign-in answer).
 */
public class AuthInfo {
    private String method;
    private Integer iterations;
    private String salt;

    public boolean isEnabled() {
        return method != null && !method.isEmpty() && salt != null;
    }

    public String getMethod() {
        return method;
    }

    public int getIterations() {
        return iterations != null ? iterations : 0;
    }

    public String getSalt() {
        return salt;
    }
}
