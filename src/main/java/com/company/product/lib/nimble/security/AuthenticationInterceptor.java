/*
 * Adds the session token to each outgoing request as the X-Auth-Token header. On a 401 it asks the
 * session accessor for a fresh token and sends the same request once more, returning the second
 * response whatever its status. Logging uses a static flag and logger that every instance shares,
 * set through setDebugMode.
 */
package com.company.product.lib.nimble.security;

import com.company.product.lib.nimble.api.accessor.SessionApiAccessor;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@RequiredArgsConstructor
public class AuthenticationInterceptor implements ClientHttpRequestInterceptor {

    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";
    /**
     * Static and volatile, so a setDebugMode call from any thread reaches every instance; nothing
     * is logged until the flag is true and the logger is non-null.
     */
    private static volatile boolean debugMode = false;
    private static volatile Logger logger = null;

    @NonNull
    private final SessionApiAccessor sessionApiAccessor;

    @NonNull
    @Override
    public ClientHttpResponse intercept(@NonNull HttpRequest request, byte @NonNull [] body,
                                        @NonNull ClientHttpRequestExecution execution) throws IOException {
        logInfo("Start intercept HPE Nimble client authentication request: " + sessionApiAccessor);
        logInfo("Request body: { + " + new String(body, StandardCharsets.UTF_8) + "}");
        // With no session, the request goes out without the header, and a 401 then leads to the
        // refresh path.
        Optional<HpeNimbleSessionDto> sessionDto = sessionApiAccessor.getSession();
        sessionDto.ifPresent(dto -> request.getHeaders().add(AUTH_TOKEN_HEADER, dto.getToken()));

        ClientHttpResponse response = execution.execute(request, body);

        // On 401 the token is refreshed and the request is sent once more
        if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            logError("Logging user is not authorized, try to refresh the token: " + sessionApiAccessor);
            // The argument is built before logInfo checks the flag, so the first response body is
            // read even when logging is off.
            logInfo("HPE Nimble API Response: " + getHttpResponseMessage(response));
            Optional<HpeNimbleSessionDto> refreshedSession = sessionApiAccessor.refreshToken();
            // set replaces the token added on the first attempt rather than appending a second
            // header value; if the refresh is empty, the old token is sent again.
            refreshedSession.ifPresent(dto -> request.getHeaders().set(AUTH_TOKEN_HEADER, dto.getToken()));
            response = execution.execute(request, body);
        }
        return response;
    }

    /**
     * Reads the whole body as UTF-8 and joins its lines with \n, dropping any trailing newline.
     */
    String getHttpResponseMessage(ClientHttpResponse response) throws IOException {
        InputStreamReader isr =
                new InputStreamReader(response.getBody(), StandardCharsets.UTF_8);
        return new BufferedReader(isr).lines()
                .collect(Collectors.joining("\n"));
    }

    /**
     * The logger is written before the volatile flag, so a thread that sees the flag as true also
     * sees this logger.
     */
    public static void setDebugMode(boolean debugMode, Logger logger) {
        AuthenticationInterceptor.logger = logger;
        AuthenticationInterceptor.debugMode = debugMode;
        if (logger != null) {
            logger.info("HPE Nimble Java lib entering debug mode.");
        }
    }

    public static void logInfo(String message) {
        if (debugMode && logger != null) {
            logger.info(message);
        }
    }

    /**
     * Same gate as logInfo, but logs at SEVERE level.
     */
    public static void logError(String message) {
        if (debugMode && logger != null) {
            logger.severe(message);
        }
    }

}
