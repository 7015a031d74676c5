package com.valdador.plugin.plusksef.api.v1.model.session;

/**
 * Answer of online/Session/Terminate; nothing in it is read.
 */
public class SessionTerminateResponse {
}
