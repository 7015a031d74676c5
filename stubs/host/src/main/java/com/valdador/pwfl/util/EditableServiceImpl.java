/*
 * Stand-in for the host platform's API (com.valdador.pwfl.util), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;

public abstract class EditableServiceImpl<T, ID, D extends EditableDao<T, ID>> {

    protected D dao;

    public abstract void setDao(D dao);
}
