/*
 * Binds the data array of a version list response.
 */
package com.company.product.lib.nimble.api.accessor;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class VersionArrayResponseDto {
    private VersionResponseDto[] data;
}
