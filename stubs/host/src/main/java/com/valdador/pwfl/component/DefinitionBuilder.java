/*
 * Stand-in for the host platform's API (com.valdador.pwfl.component), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.component;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What a component's {@code @Define} method declares; the host keeps the id and the parameters
 * (names, descriptions and the category are translation keys it does not need here).
 */
@Getter
public abstract class DefinitionBuilder<B extends DefinitionBuilder<B>> {

    private String id;
    private final List<ParameterBuilder<B>> parameters = new ArrayList<>();

    public B id(String id) {
        this.id = id;
        return self();
    }

    public B name(String key) {
        return self();
    }

    public B description(String key) {
        return self();
    }

    public B category(String category) {
        return self();
    }

    public ParameterBuilder<B> parameter() {
        ParameterBuilder<B> parameter = new ParameterBuilder<>(self());
        parameters.add(parameter);
        return parameter;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
