package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;

import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The HPE Nimble OS version API accessor.
 */
class NimbleOsVersionApiAccessor {
    private final RestTemplate restTemplate;
    private final String url;

    /**
     * Instantiates a new HPE Nimble OS version accessor.
     *
     * @param restTemplate    the connection with generated and cached session
     * @param serverDto the nimble server data
     */
    NimbleOsVersionApiAccessor(RestTemplate restTemplate, HpeNimbleServerDto serverDto) {
        this.restTemplate = restTemplate;
        // No error handler is set here; this accessor uses whatever handler the shared template
        // already has.
        this.url = serverDto.generateUrl("software_versions");
    }

    /**
     * Gets version of HPE Nimble OS.
     *
     * @return the HPE Nimble os version
     * @throws HpeNimbleApiException if the version is missing or has an invalid format
     */
    HpeNimbleOsVersionDto getVersion() throws HpeNimbleApiException {
        ResponseEntity<VersionArrayResponseDto> responseEntity = restTemplate.getForEntity(url, VersionArrayResponseDto.class);
        VersionArrayResponseDto responseDto = responseEntity.getBody();
        // A missing body or missing "data" array is treated like an empty list and ends in
        // VERSION_NOT_FOUND.
        VersionResponseDto[] versions = Optional.ofNullable(responseDto).map(VersionArrayResponseDto::getData).orElse(new VersionResponseDto[0]);

        if (versions.length > 0) {
            // The last element is used, so the server's list order decides which version is
            // reported.
            VersionResponseDto latestVersion = versions[versions.length - 1];

            return buildHpeNimbleVersionDto(latestVersion.getVersion());
        } else {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.VERSION_NOT_FOUND, "Cannot get HPE Nimble OS version");
        }

    }

    private HpeNimbleOsVersionDto buildHpeNimbleVersionDto(String version) throws HpeNimbleApiException {
        String[] versionArray = version.split("\\.");

        final int validVersionLength = 3;
        // Fewer than three parts, e.g. "5.2", is rejected as an invalid format.
        if (versionArray.length < validVersionLength) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.VERSION_INVALID_FORMAT, version);
        }

        int major = Integer.parseInt(versionArray[0]);
        int minor = Integer.parseInt(versionArray[1]);
        int patch = Integer.parseInt(versionArray[2]);

        return new HpeNimbleOsVersionDto(major, minor, patch);
    }
}
