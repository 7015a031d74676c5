/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.notification), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.notification;

import com.valdador.pwfl.administration.user.User;

public interface NotificationService {

    /** An in-app notification. */
    void send(User user, String title, String body);
}
