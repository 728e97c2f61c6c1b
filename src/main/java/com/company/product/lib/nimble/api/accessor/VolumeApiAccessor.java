/*
 * Wraps the REST calls for volumes: listing them, fetching one by id, cloning from a snapshot,
 * taking one offline and deleting it. The constructor replaces the error handler on the
 * RestTemplate it is passed and resolves the volumes base URL once. The id-based methods append
 * "/" and a volume id to that URL. Responses bind to the package's array or single wrapper and are
 * unwrapped from the data field. Write requests nest their fields under a data key built with the
 * shared ObjectMapper and are sent as JSON strings.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.lib.nimble.error.handler.RestTemplateResponseErrorHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class VolumeApiAccessor {
    private final RestTemplate restTemplate;
    private final String url;
    private final ObjectMapper objectMapper;

    VolumeApiAccessor(RestTemplate restTemplate,
                      HpeNimbleServerDto serverDto,
                      ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        // This changes the RestTemplate that was passed in, so any other accessor built on the
        // same instance uses this handler too.
        this.restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
        this.objectMapper = objectMapper;
        this.url = serverDto.generateUrl("volumes");
    }

    public List<HpeNimbleApiVolumeDto> getVolumes() {
        ResponseEntity<VolumeArrayResponseDto> volumeArrayResponseEntity
                = this.restTemplate.getForEntity(this.url, VolumeArrayResponseDto.class);
        VolumeArrayResponseDto volumeArrayResponseDto = volumeArrayResponseEntity.getBody();
        // A response with no body gives an empty list rather than null.
        if (volumeArrayResponseDto == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(volumeArrayResponseDto.getData()).collect(Collectors.toList());
    }

    public Optional<HpeNimbleApiVolumeDto> getVolume(String volumeId) {
        String gettingUrl = this.url + "/" + volumeId;
        ResponseEntity<VolumeResponseWrapperDto> responseEntity
                = this.restTemplate.getForEntity(gettingUrl, VolumeResponseWrapperDto.class);
        if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) { // when not found, the api returns 404 error code
            return Optional.empty(); // Volume Not Found is a valid case, not an exception
        }
        VolumeResponseWrapperDto responseDto = responseEntity.getBody();
        // A missing body and a body without data are both treated as not found, the same as a 404.
        if (responseDto == null || responseDto.getData() == null) {
            return Optional.empty();
        }
        return Optional.of(responseDto.getData());
    }

    public HpeNimbleApiVolumeDto cloneVolume(CloneVolumeCommand command) {
        // creating request body: body: {"data":{"name":"clone_test_0","base_snap_id":"73883deeded2a496db000000000000000000000020e","clone":true,"online":true}}
        ObjectNode requestBodyData = this.objectMapper.createObjectNode()
                .put("name", command.getNewVolumeName())
                .put("base_snap_id", command.getBaseSnapshotId())
                .put("clone", true)
                .put("online", true);

        // clone and online are fixed to true, so only the new name and the base snapshot id vary
        // between requests.
        String requestBody = this.objectMapper.createObjectNode().set("data", requestBodyData).toString();
        VolumeResponseWrapperDto response = this.restTemplate.postForObject(this.url, requestBody, VolumeResponseWrapperDto.class);
        // Only a null body throws; a body whose data is null passes null back to the caller.
        if (response == null) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.VOLUME_EXCEPTION,
                    "Cannot clone volume. The response body from HPE Nimble api is null");
        }
        return response.getData();
    }

    public void offlineVolume(String volumeId) {
        String offlineUrl = this.url + "/" + volumeId;
        // The shared offline body also sets force to true, which the snapshot offline request does
        // not send.
        ObjectNode requestBody = this.createOfflineRequestBody();
        this.restTemplate.put(offlineUrl, requestBody.toString());
    }

    public void deleteVolume(String volumeId) {
        // Sends a DELETE with no body; the caller gets no status back.
        this.restTemplate.delete(this.url + "/" + volumeId);
    }

    /**
     * Builds a fresh {"data":{"online":false,"force":true}} tree on each call.
     */
    private ObjectNode createOfflineRequestBody() {
        ObjectNode requestBodyData = this.objectMapper.createObjectNode()
                .put("online", false)
                .put("force", true);
        return this.objectMapper.createObjectNode().set("data", requestBodyData);
    }
}
