/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.user), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.user;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UserGroup {

    private final String name;
}
