/*
 * Unchecked exception that pairs a message with an ExceptionType, so callers can branch on the
 * kind of failure instead of parsing the text.
 */
package com.company.product.lib.nimble.error.handler;

import lombok.Getter;

/**
 * Custom exception for HPE Nimble API error.
 *
 */
@Getter
public class HpeNimbleApiException extends RuntimeException {
    public enum ExceptionType {
        VERSION_NOT_FOUND,
        VERSION_INVALID_FORMAT,
        UNAUTHORIZED,
        UNAUTHENTICATED,
        SERVICE_UNAVAILABLE,
        VOLUME_EXCEPTION,
        SNAPSHOT_EXCEPTION,
        UNKNOWN;
    }

    /**
     * Final and set only by the constructor; Lombok generates getType.
     */
    private final ExceptionType type;

    public HpeNimbleApiException(ExceptionType exceptionType, String detailMessage) {
        super(detailMessage);
        this.type = exceptionType;
    }

}
