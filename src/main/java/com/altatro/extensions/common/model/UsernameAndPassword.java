/*
 * Holds basic-auth credentials; toString prints each non-null value as *** and a null one as null,
 * keeping values out of logs.
 */
package com.altatro.extensions.common.model;

public record UsernameAndPassword(String username, String password) {
    @Override
    public String toString() {
        return "BasicAuth{" +
                "username='" + (username != null ? "***" : null) + '\'' +
                ", password='" + (password != null ? "***" : null)+ '\'' +
                '}';
    }
}
