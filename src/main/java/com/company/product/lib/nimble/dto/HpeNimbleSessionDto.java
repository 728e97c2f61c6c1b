/*
 * Holds a session token together with its creation date and the username.
 */
package com.company.product.lib.nimble.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Session dto for HPE Nimble.
 *
 */
@Getter
@Setter
public class HpeNimbleSessionDto {
    private String token;
    private Date creationDate;
    private String username;
}
