/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.user), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.user;

import lombok.Value;

@Value
public class User {

    String username;
    String email;
}
