package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * HPE Nimble OS version DTO. </br>
 * <pre>
 *  Built from a version such as "5.1.2.0-353677":
 *      major = 5, minor = 1, patch = 2
 * </pre>
 *
 */
@Getter
@AllArgsConstructor
@ToString
public class HpeNimbleOsVersionDto {
    private int major;
    private int minor;
    private int patch;
}
