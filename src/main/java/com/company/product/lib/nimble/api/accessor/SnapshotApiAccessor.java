/*
 * Wraps the REST calls for snapshots around one base URL, which the constructor resolves once from
 * the server settings. Each method then appends an id or a query to that URL. Reads bind the JSON
 * to the package's single or array wrapper types and unwrap their data field. Writes build a JSON
 * body nested under a data key with the shared ObjectMapper and send it as a string. The read
 * methods turn an empty body into an empty result, while createSnapshotFromVolume throws instead.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class SnapshotApiAccessor {

    private final RestTemplate restTemplate;
    private final String url;
    private final ObjectMapper objectMapper;

    SnapshotApiAccessor(RestTemplate restTemplate, HpeNimbleServerDto serverDto, ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        // The snapshots path is computed once here; the methods below only add "/" plus an id, or
        // a vol_id query, to it.
        this.url = serverDto.generateUrl("snapshots");
        this.objectMapper = objectMapper;
    }

    public List<HpeNimbleApiSnapshotDto> getSnapshots(String volumeId) {
        // For this request - the url requires params in the form of ?vol_id=VOLUME_ID
        SnapshotArrayResponseDto snapshotResponse = this.restTemplate.getForEntity(
                this.url + "?vol_id={vol_id}", SnapshotArrayResponseDto.class, volumeId).getBody();
        // A response with no body gives an empty list rather than null.
        if (snapshotResponse == null) {
            return Collections.emptyList();
        }
        // Arrays.asList gives a fixed-size view of the array, so callers cannot add or remove
        // elements.
        return Arrays.asList(snapshotResponse.getData());
    }

    public Optional<HpeNimbleApiSnapshotDto> getSnapshot(String snapshotId) {
        String url = this.url + "/" + snapshotId;
        ResponseEntity<SnapshotResponseDto> responseEntity
                = this.restTemplate.getForEntity(url, SnapshotResponseDto.class);
        if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) { // when not found, the api returns 404 error code
            return Optional.empty(); // Snapshot Not Found is a valid case, not an exception
        }
        SnapshotResponseDto responseDto = responseEntity.getBody();
        // A missing body and a body without data are both treated as not found, the same as a 404.
        if (responseDto == null || responseDto.getData() == null) {
            return Optional.empty();
        }
        return Optional.of(responseDto.getData());
    }

    public HpeNimbleApiSnapshotDto createSnapshotFromVolume(CreateSnapshotCommand command) {
        // Each field comes straight from the command; Jackson stores a null String value as a JSON
        // null instead of leaving the key out.
        ObjectNode requestBodyData = this.objectMapper.createObjectNode()
                .put("vol_id", command.getVolumeId())
                .put("name", command.getSnapshotName())
                .put("online", command.isOnline())
                .put("writable", command.isWritable())
                .put("description", command.getDescription());

        // Field order is kept, giving a body such as
        // {"data":{"vol_id":"v1","name":"s1","online":true,"writable":false,"description":"d"}}.
        String requestBody = this.objectMapper.createObjectNode().set("data", requestBodyData).toString();
        SnapshotResponseDto responseDto = this.restTemplate.postForObject(this.url, requestBody, SnapshotResponseDto.class);
        // Unlike the read methods, an empty create response is an error, so callers get either a
        // non-null snapshot or an exception.
        if (responseDto == null || responseDto.getData() == null) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.SNAPSHOT_EXCEPTION,
                    "cannot create snapshot, the response from Nimble API is null");
        }
        return responseDto.getData();
    }

    public void offlineSnapshot(String snapshotId) {
        String url = this.url + "/" + snapshotId;
        ObjectNode requestBody = this.objectMapper.createObjectNode()
                .set("data", this.objectMapper.createObjectNode().put("online", false));
        this.restTemplate.put(url, requestBody.toString());
    }

    public void deleteSnapshot(String snapshotId) {
        String url = this.url + "/" + snapshotId;
        // Sends a DELETE with no body to the snapshot's URL; the caller gets no status back.
        this.restTemplate.delete(url);
    }
}
