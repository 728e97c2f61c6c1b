/*
 * Turns HTTP error responses from RestTemplate into HpeNimbleApiException: 401 becomes
 * UNAUTHENTICATED, 403 becomes UNAUTHORIZED, and any 5xx becomes SERVICE_UNAVAILABLE. Other 4xx
 * codes, such as 404, return from handleError without throwing.
 */
package com.company.product.lib.nimble.error.handler;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * HPE Nimble REST Template error handler.</br>
 *
 * <pre>
 *    RestTemplate config:
 *    myCustomRestTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
 *
 * </pre>
 */
public class RestTemplateResponseErrorHandler
        extends DefaultResponseErrorHandler {

    /**
     * Error handling for rest template.
     *
     * @param httpResponse response object
     *
     * @throws IOException if the status code cannot be read
     */
    @Override
    public void handleError(ClientHttpResponse httpResponse)
            throws IOException {

        // RestTemplate calls this only after hasError reported the response as an error, which the
        // inherited hasError does for 4xx and 5xx statuses.
        HttpStatusCode statusCode = httpResponse.getStatusCode();
        if (statusCode.is4xxClientError()) {
            handleClientError(statusCode);
        } else if (statusCode.is5xxServerError()) {
            // Every 5xx status maps to the same type and message, so 500 and 503 cannot be told
            // apart downstream.
            handleServerError();
        }
    }

    private void handleServerError() {
        throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE,
                "HPE Nimble server got a technical problem");
    }

    private void handleClientError(HttpStatusCode statusCode) {
        // The enum names are crossed on purpose: 401 means the user could not be authenticated,
        // while 403 means an authenticated user lacks permission.
        if (statusCode == HttpStatus.UNAUTHORIZED) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.UNAUTHENTICATED,
                    "Cannot authenticate the login user");
        } else if (statusCode == HttpStatus.FORBIDDEN) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.UNAUTHORIZED,
                    "The login user don't have permission");
        }
    }
}
