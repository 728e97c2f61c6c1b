/*
 * Reads storage array records from the Nimble REST "arrays" endpoint through a RestTemplate
 * supplied by the caller. The constructor resolves the base URL once. getArrays fetches the whole
 * collection, and getArray appends an id to the same URL. Both unwrap a response object whose data
 * field holds the payload, and they turn a missing body into an empty result.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.error.handler.RestTemplateResponseErrorHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class ArrayApiAccessor {
    private final RestTemplate restTemplate;
    private final String url;

    ArrayApiAccessor(RestTemplate restTemplate, HpeNimbleServerDto serverDto) {
        this.restTemplate = restTemplate;
        // This replaces the error handler on the given template itself, and NimbleApiAccessor
        // passes that same template to its other accessors.
        this.restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
        this.url = serverDto.generateUrl("arrays");
    }

    public List<HpeNimbleApiArrayDto> getArrays() {
        ResponseEntity<ArrayResponseDto> arrayResponseEntity = restTemplate.getForEntity(url, ArrayResponseDto.class);
        ArrayResponseDto arrayResponseDto = arrayResponseEntity.getBody();

        if (arrayResponseDto == null) {
            return Collections.emptyList();
        }

        return Arrays.stream(arrayResponseDto.getData()).collect(Collectors.toList());
    }

    public Optional<HpeNimbleApiArrayDto> getArray(String arrayId) {
        String gettingUrl = url + "/" + arrayId;

        ResponseEntity<ArrayResponseWrapperDto> responseEntity = restTemplate.getForEntity(gettingUrl, ArrayResponseWrapperDto.class);
        // A 404 means the id names no array, so it maps to an empty Optional instead of a failure.
        if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) {
            return Optional.empty();
        }

        ArrayResponseWrapperDto responseDto = responseEntity.getBody();
        // A 200 with no body or no data is also reported as absent.
        if (responseDto == null || responseDto.getData() == null) {
            return Optional.empty();
        }

        return Optional.of(responseDto.getData());
    }
}
