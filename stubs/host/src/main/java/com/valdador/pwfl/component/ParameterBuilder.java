/*
 * Stand-in for the host platform's API (com.valdador.pwfl.component), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class ParameterBuilder<B> {

    @Getter(AccessLevel.NONE)
    private final B owner;
    private String id;
    private Object defaultValue;

    ParameterBuilder(B owner) {
        this.owner = owner;
    }

    public ParameterBuilder<B> id(String id) {
        this.id = id;
        return this;
    }

    public ParameterBuilder<B> name(String key) {
        return this;
    }

    public ParameterBuilder<B> description(String key) {
        return this;
    }

    public ParameterBuilder<B> type(Type<?> type) {
        return this;
    }

    public ParameterBuilder<B> optional() {
        return this;
    }

    public ParameterBuilder<B> defaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public B create() {
        return owner;
    }
}
