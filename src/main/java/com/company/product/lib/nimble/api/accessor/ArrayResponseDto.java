/*
 * Jackson target for the array-list reply, which keeps its records under data.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class ArrayResponseDto {
    private HpeNimbleApiArrayDto[] data;
}
