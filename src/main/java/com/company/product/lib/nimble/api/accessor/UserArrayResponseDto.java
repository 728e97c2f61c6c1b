/*
 * Binds the data array of the user detail response.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleUserResponseDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class UserArrayResponseDto {
    private HpeNimbleUserResponseDto[] data;
}
