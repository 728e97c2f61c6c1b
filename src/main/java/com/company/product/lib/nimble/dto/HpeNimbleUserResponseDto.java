package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Data transfer object for a user of HPE Nimble, as read from the users detail list.
 *
 */
@Getter
@Setter
public class HpeNimbleUserResponseDto {
    private String name;
    private String role;
}
