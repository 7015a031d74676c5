/*
 * Serves two paged GET lookups under /documents. getDocumentClassList keeps the document classes
 * whose names contain the query, ignoring case. It sorts them by name, sets the total to all
 * matches, and returns DocClassInfo entries from start up to start+limit. getInvoiceLanguages
 * turns every Language into a map with code and display keys.
 */
package com.valdador.plugin.plusksef.document.controller;

import com.valdador.plugin.plusksef.document.dto.DocClassInfo;
import com.valdador.plugin.plusksef.document.enums.Language;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.search.CountedResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@SuppressWarnings({ "unchecked", "rawtypes" })
@Transactional
@Controller
@RequestMapping(value = "/documents")
public class DocumentController {

    @Autowired
    private DocumentClassService documentClassService;

    @RequestMapping(value = "docClassList", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<DocClassInfo> getDocumentClassList(
            @RequestParam String query,
            @RequestParam Integer start,
            @RequestParam Integer limit) {
        // Classes whose names do not contain the query, ignoring case, are filtered out before
        // sorting.
        final List<DocumentClass> documentClassList = documentClassService.getAll().stream()
                .filter(documentClass -> StringUtils.containsIgnoreCase(documentClass.getName(), query))
                .sorted(Comparator.comparing(DocumentClass::getName))
                .collect(Collectors.toList());

        CountedResult<DocClassInfo> result = new CountedResult();
        // The total counts every match, not just the returned page, so a client can page through
        // the results.
        result.setTotal(documentClassList.size());

        // Example: with 12 matches, start 10 and limit 5, the page holds items 10 and 11. When
        // start equals the match count, the page is empty.
        if (documentClassList.size() >= start) {
            final List<DocClassInfo> docClassInfoList = documentClassList.stream()
                    .map(DocClassInfo::new)
                    .collect(Collectors.toList());

            // Integer.min caps the end index at the list size, so a limit past the end does not
            // overflow the subList bounds.
            result.setData(docClassInfoList.subList(start, Integer.min((start + limit), documentClassList.size())));
        } else {
            result.setData(Collections.EMPTY_LIST);
        }

        return result;
    }

    @RequestMapping(value = "invoiceLanguages", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<Map<String, String>> getInvoiceLanguages(
            @RequestParam String query,
            @RequestParam Integer start,
            @RequestParam Integer limit) {
        // The display value is the code in upper case. The query, start and limit parameters are
        // not used here, so the full list is returned every time.
        List<Map<String,String>> languages = Language.stream().map((language) -> {
            Map<String,String> langMap = new LinkedHashMap<>();
            langMap.put("code", language.getCode());
            langMap.put("display", language.getCode().toUpperCase());
            return langMap;
        }).collect(Collectors.toList());

        return new CountedResult(languages.size(), languages);
    }
}
