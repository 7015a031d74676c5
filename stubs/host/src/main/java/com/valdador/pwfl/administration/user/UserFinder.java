/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.user), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

public interface UserFinder {

    /** The members of any of the named groups. */
    List<User> findByGroups(List<String> groupNames);
}
