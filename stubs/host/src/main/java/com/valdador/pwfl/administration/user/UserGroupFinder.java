/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.user), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.user;

public interface UserGroupFinder {

    /** null when unknown. */
    UserGroup findByName(String name);
}
