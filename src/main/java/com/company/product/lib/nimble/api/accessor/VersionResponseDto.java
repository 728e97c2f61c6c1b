/*
 * Holds one version string from a version list entry.
 */
package com.company.product.lib.nimble.api.accessor;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class VersionResponseDto {
    private String version;
}
