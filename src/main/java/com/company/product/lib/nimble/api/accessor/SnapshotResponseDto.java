/*
 * Holds the single snapshot found under the data key of a one-item response.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class SnapshotResponseDto {
    private HpeNimbleApiSnapshotDto data;
}
