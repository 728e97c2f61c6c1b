package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * User dto for HPE Nimble. </br>
 * <pre>
 *  Usage:
 *      HpeNimbleUserDto user = new HpeNimbleUserDto("admin", "secret");
 *
 * </pre>

 *
 */
@Getter
@AllArgsConstructor
public class HpeNimbleUserDto {
    /**
     * Both fields are set only through the constructor, with no setters.
     */
    private String userName;
    private String password;

    /**
     * Leaves the password out so the object can be logged.
     */
    @Override
    public String toString() {
        return "HpeNimbleUserDto { " +
                "userName='" + userName + '}';
    }
}
