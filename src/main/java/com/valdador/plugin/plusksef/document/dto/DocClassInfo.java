/*
 * Copies a DocumentClass's id and name when constructed, so the listed values stay fixed and the
 * host object is not kept.
 */
package com.valdador.plugin.plusksef.document.dto;

import com.valdador.pwfl.archive.DocumentClass;

import lombok.Getter;

/**
 * A document class as listed to the configuration forms.
 */
@Getter
public class DocClassInfo {

    private final Long id;
    private final String name;

    public DocClassInfo(DocumentClass documentClass) {
        this.id = documentClass.getId();
        this.name = documentClass.getName();
    }
}
