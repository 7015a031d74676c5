/*
 * Stand-in for the host platform's API (com.valdador.pwfl.search), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of data and the total count before paging.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CountedResult<T> {

    private long total;
    private List<T> data;
}
