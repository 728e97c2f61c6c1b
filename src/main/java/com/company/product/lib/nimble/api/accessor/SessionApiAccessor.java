package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The HPE Nimble Session API accessor.
 * Can generate and cache session for one user of one HPE Nimble server.
 * Can generate new token (session) and cache it into memory for further use.
 */
public class SessionApiAccessor {

    private final RestTemplate restTemplate;
    private final String url;
    private final String gettingSessionRequestBody;
    private final ObjectMapper objectMapper;
    /**
     * Never null. Empty means no token has been fetched yet, or the last request failed.
     */
    private Optional<HpeNimbleSessionDto> sessionDtoOptional;

    /**
     * Instantiates a new HPE Nimble Session accessor.
     *
     * @param restTemplate     to HPE Nimble
     * @param serverDto        the nimble server data
     * @param hpeNimbleUserDto the nimble user data
     * @param objectMapper     the json reader
     */
    public SessionApiAccessor(RestTemplate restTemplate, HpeNimbleServerDto serverDto,
                              HpeNimbleUserDto hpeNimbleUserDto, ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        // Starts empty, so the first getSession call fetches a token.
        this.sessionDtoOptional = Optional.empty();

        this.url = serverDto.generateUrl("tokens");

        // The request body is built once here, e.g. {"data":{"username":"u","password":"p"}}.
        // Later changes to the user object are not picked up.
        gettingSessionRequestBody = createGettingSessionRequestBody(hpeNimbleUserDto);
    }

    /**
     * Get new session (token) from HPE Nimble.
     *
     * @return the session with json body, i.e. {"data": {"session_token": "tokenValue"}}
     */
    public Optional<HpeNimbleSessionDto> refreshToken() {
        // Always asks for a new token and replaces the cached one, even with empty when the
        // request fails.
        synchronized (this) {
            this.sessionDtoOptional = getSessionFromNimbleServer();
        }

        return this.sessionDtoOptional;
    }

    /**
     * Get a session (token) from a cache.
     * If this is empty HPE Nimble will generate a new and cache it.
     *
     * @return the session with json body, i.e. {"data": {"session_token": "tokenValue"}}
     */
    public Optional<HpeNimbleSessionDto> getSession() {
        synchronized (this) {
            // A cached session with a non-null token is reused without checking its age; only
            // refreshToken forces a new one.
            if (!this.sessionDtoOptional.isPresent() || this.sessionDtoOptional.get().getToken() == null) {
                this.sessionDtoOptional = getSessionFromNimbleServer();
            }
        }

        return this.sessionDtoOptional;
    }

    private Optional<HpeNimbleSessionDto> getSessionFromNimbleServer() {
        SessionResponseDto sessionResponseDto = null;

        try {
            sessionResponseDto = this.restTemplate.postForObject(this.url, gettingSessionRequestBody, SessionResponseDto.class);
        } catch (RestClientException exception) {
            AuthenticationInterceptor.logError(exception.getMessage());

            return Optional.empty();
        }

        // An empty response body also clears the cached session.
        if (sessionResponseDto == null) {
            this.sessionDtoOptional = Optional.empty();
        } else {
            this.sessionDtoOptional = Optional.of(map(sessionResponseDto));
        }

        return this.sessionDtoOptional;
    }

    private HpeNimbleSessionDto map(SessionResponseDto sessionResponseDto) {
        HpeNimbleSessionDto sessionDto = new HpeNimbleSessionDto();
        sessionDto.setToken(sessionResponseDto.getToken());
        sessionDto.setCreationDate(sessionResponseDto.getCreationDate());
        sessionDto.setUsername(sessionResponseDto.getUsername());

        return sessionDto;
    }

    private String createGettingSessionRequestBody(HpeNimbleUserDto hpeNimbleUserDto) {
        ObjectNode requestBodyData = objectMapper.createObjectNode()
                .put("username", hpeNimbleUserDto.getUserName())
                .put("password", hpeNimbleUserDto.getPassword());

        // Building the body with ObjectMapper escapes quotes and other special characters in the
        // user name and password.
        return objectMapper.createObjectNode()
                .set("data", requestBodyData)
                .toString();
    }

    @Override
    public String toString() {
        // Only the url and username are printed; the token and password are left out.
        String username = "";
        if (sessionDtoOptional.isPresent()) {
            username = sessionDtoOptional.get().getUsername();
        }

        return "SessionApiAccessor {" +
                ", url='" + url + '\'' +
                ", username=" + username +
                '}';
    }
}
