/*
 * Feeds RestTemplateResponseErrorHandler mock responses with empty bodies. It checks which HTTP
 * status codes it turns into HpeNimbleApiException types and which it lets through without
 * throwing.
 */
package com.company.product.lib.nimble.error.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.lib.nimble.error.handler.HpeNimbleApiException.ExceptionType;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpResponse;

class RestTemplateResponseErrorHandlerTest {

    /**
     * The URL and method are only passed along; the tests vary the status alone.
     */
    private static final URI URL = URI.create("https://localhost:5392/v1/volumes");

    private final RestTemplateResponseErrorHandler handler = new RestTemplateResponseErrorHandler();

    @Test
    void statusCodesBecomeExceptionTypes() throws IOException {
        assertEquals(ExceptionType.UNAUTHENTICATED, typeOf(HttpStatus.UNAUTHORIZED));
        assertEquals(ExceptionType.UNAUTHORIZED, typeOf(HttpStatus.FORBIDDEN));
        assertEquals(ExceptionType.SERVICE_UNAVAILABLE, typeOf(HttpStatus.BAD_GATEWAY));
        // any other client error is left to the caller, such as 404 for an unknown id
        handler.handleError(URL, HttpMethod.GET, new MockClientHttpResponse(new byte[0], HttpStatus.CONFLICT));
    }

    /**
     * Fails the test if the handler does not throw for this status; otherwise returns the type it
     * threw.
     */
    private ExceptionType typeOf(HttpStatus status) {
        return assertThrows(HpeNimbleApiException.class, () -> handler.handleError(URL, HttpMethod.GET,
                new MockClientHttpResponse(new byte[0], status))).getType();
    }
}
