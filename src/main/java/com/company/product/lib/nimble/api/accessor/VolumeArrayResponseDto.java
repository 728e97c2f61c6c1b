/*
 * Binds the data array of the volume list response.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class VolumeArrayResponseDto {
    private HpeNimbleApiVolumeDto[] data;
}
