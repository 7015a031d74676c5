/*
 * Every method takes the API base URL on each call rather than keeping one. Sign-in starts with
 * authorisationChallenge, whose timestamp is the challengeTime that encryptAuthorizationToken
 * takes. initToken then receives the request body as raw bytes. The token-bearing calls take the
 * session token as a plain string. The elementReferenceNumber from sendInvoice is the argument
 * that loadInvoiceStatus takes.
 */
package com.valdador.plugin.plusksef.api.v1.service;

import com.valdador.plugin.plusksef.api.v1.model.auth.AuthorisationChallengeRequest;
import com.valdador.plugin.plusksef.api.v1.model.auth.AuthorisationChallengeResponse;
import com.valdador.plugin.plusksef.api.v1.model.auth.InitSignedResponse;
import com.valdador.plugin.plusksef.api.v1.model.invoice.InvoiceStatusResponse;
import com.valdador.plugin.plusksef.api.v1.model.invoice.SendInvoiceResponse;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryResponse;
import com.valdador.plugin.plusksef.api.v1.model.session.SessionTerminateResponse;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;
import java.util.Optional;

/**
 * KSeF API v1 client: session (challenge, token, status, terminate, UPO), invoice send/status,
 * invoice query and download.
 */
public interface KSeFServiceApiV1 {

    AuthorisationChallengeResponse authorisationChallenge(String ksefApiUrl, String vatNo, AuthorisationChallengeRequest.IdentifierType type) throws IOException, ApiException;

    InitSignedResponse initToken(String ksefApiUrl, byte[] body) throws IOException, ApiException;

    /**
     * Paging is by pageSize and offset; the two dates bound the query.
     */
    InvoiceQueryResponse invoiceQuery(String ksefApiUrl, String token, Date dateFrom, Date dateTo, int pageSize, int offset) throws IOException, ApiException;

    /**
     * Declares no IOException, unlike its neighbours, so callers handle only ApiException here.
     */
    byte[] getInvoice(String ksefApiUrl, String ksefReferenceNumber, String token) throws ApiException;

    /** Returns a cached active session for the config's NIP and system type, or opens a new one. */
    SessionInfo getSession(KsefImportConfig config) throws Exception;

    SessionTerminateResponse terminateSession(String ksefApiUrl, String token) throws IOException, ApiException;

    /**
     * maxSeconds caps the wait; an interrupt of the waiting thread reaches the caller as
     * InterruptedException.
     */
    void waitingForUPOGenerated(String ksefUrl, String referenceNumber, int maxSeconds) throws IOException, ApiException, InterruptedException;

    /** UPO of the session with this reference number, empty while not generated yet. */
    Optional<byte[]> getUPO(String ksefApiUrl, String referenceNumber) throws IOException, ApiException;

    /**
     * challengeTime is the challenge timestamp text as AuthorisationChallengeResponse keeps it,
     * and publicKey is the key the token is encrypted for.
     */
    String encryptAuthorizationToken(String challengeTime, String tokenAuth, PublicKey publicKey) throws Exception;

    /**
     * The invoice goes in as raw bytes; the answer's elementReferenceNumber is what
     * loadInvoiceStatus takes.
     */
    SendInvoiceResponse sendInvoice(String ksefApiUrl, String token, byte[] invoiceBytes) throws IOException, ApiException;

    InvoiceStatusResponse loadInvoiceStatus(String ksefApiUrl, String token, String invoiceElementReferenceNumber) throws IOException, ApiException;
}
