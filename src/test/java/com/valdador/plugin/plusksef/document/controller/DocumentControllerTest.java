package com.valdador.plugin.plusksef.document.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.plusksef.HostFixture;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class DocumentControllerTest {

    private static Host host;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start("controller");
        for (String name : List.of("Umowy", "faktury sprzedaży", "Faktury zakupowe", "Korekty faktur")) {
            host.addDocumentClass(name, List.of());
        }
        port = host.serve(0);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private static String names(JsonNode result) {
        StringBuilder names = new StringBuilder();
        result.get("data").forEach(c -> names.append(c.get("name").asText()).append(';'));
        return names.toString();
    }

    @Test
    void documentClassesAreFilteredIgnoringCaseSortedAndPaged() throws Exception {
        JsonNode page = get("/documents/docClassList?query=FAKTUR&start=0&limit=2");
        assertEquals(3, page.get("total").asInt());
        assertEquals("Faktury zakupowe;Korekty faktur;", names(page));
        assertEquals("faktury sprzedaży;", names(get("/documents/docClassList?query=faktur&start=2&limit=2")));
        assertEquals(4, get("/documents/docClassList?query=&start=0&limit=10").get("data").size());
    }

    @Test
    void aPageAtOrPastTheEndIsEmpty() throws Exception {
        JsonNode atEnd = get("/documents/docClassList?query=faktur&start=3&limit=2");
        assertEquals(3, atEnd.get("total").asInt());
        assertEquals(0, atEnd.get("data").size());
        JsonNode pastEnd = get("/documents/docClassList?query=faktur&start=9&limit=2");
        assertEquals(3, pastEnd.get("total").asInt());
        assertEquals(0, pastEnd.get("data").size());
    }

    @Test
    void invoiceLanguagesAreListedWithUpperCaseDisplay() throws Exception {
        JsonNode languages = get("/documents/invoiceLanguages?query=&start=0&limit=10");
        assertEquals(2, languages.get("total").asInt());
        assertEquals("pl", languages.get("data").get(0).get("code").asText());
        assertEquals("PL", languages.get("data").get(0).get("display").asText());
        assertEquals("EN", languages.get("data").get(1).get("display").asText());
    }
}
