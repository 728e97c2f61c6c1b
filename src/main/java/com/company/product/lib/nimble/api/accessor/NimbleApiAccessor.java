package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserResponseDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.lib.nimble.error.handler.RestTemplateResponseErrorHandler;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import lombok.NonNull;
import lombok.ToString;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The Nimble Api Accessor.
 * <p>
 * Can work with Nimble volumes and snapshots.
 */
@ToString(onlyExplicitlyIncluded = true)
public class NimbleApiAccessor {

    /**
     * Read timeout in milliseconds: 5 * 60 * 1000 = 300000, five minutes.
     */
    public static final int CONNECTION_READ_TIMEOUT = 5 * 60 * 1000;
    /**
     * Connect timeout in milliseconds: 2 * 60 * 1000 = 120000, two minutes.
     */
    public static final int CONNECTION_CONNECT_TIMEOUT = 2 * 60 * 1000;

    private final VolumeApiAccessor volumeApiAccessor;
    private final SnapshotApiAccessor snapshotApiAccessor;

    private final NimbleOsVersionApiAccessor versionApiAccessor;
    private final SessionApiAccessor sessionApiAccessor;
    private final UserApiAccessor userApiAccessor;

    private final ArrayApiAccessor arrayApiAccessor;

    @ToString.Include
    private final HpeNimbleServerDto serverDto;

    /**
     * Instantiates a new Nimble api accessor.
     * Add authentication interceptor.
     * Init Nimble api accessors.
     *
     * @param serverDto    the nimble array data
     * @param userDto      the nimble user data
     * @param objectMapper the json mapper
     */
    public NimbleApiAccessor(@NonNull HpeNimbleServerDto serverDto,
                             @NonNull HpeNimbleUserDto userDto,
                             @NonNull ObjectMapper objectMapper) {

        // this rest template (without interceptor!) is needed only for get session/token
        RestTemplate restTemplate = initRestTemplate();
        restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());

        // The session accessor must exist before the authenticated template, because its
        // interceptor is built from it. It keeps the plain template so the token request does not
        // pass through that interceptor.
        this.sessionApiAccessor = new SessionApiAccessor(restTemplate, serverDto, userDto, objectMapper);

        // create new rest template with interceptor for authentication here
        // any next api request will be wrapped by session and authenticated
        RestTemplate authRestTemplate = createAuthenticationRestTemplate();
        // All remaining accessors share one authenticated template, so they share its interceptor,
        // timeouts and connection pool.
        this.volumeApiAccessor = new VolumeApiAccessor(authRestTemplate, serverDto, objectMapper);
        this.snapshotApiAccessor = new SnapshotApiAccessor(authRestTemplate, serverDto, objectMapper);
        this.versionApiAccessor = new NimbleOsVersionApiAccessor(authRestTemplate, serverDto);
        this.userApiAccessor = new UserApiAccessor(authRestTemplate, serverDto);
        this.arrayApiAccessor = new ArrayApiAccessor(authRestTemplate, serverDto);

        // Only the server data is kept in a field and included in toString; the user data is
        // passed on and not stored here.
        this.serverDto = serverDto;


    }

    /**
     * Each call builds its own HTTP client and pool, so the session template and the authenticated
     * template never share connections.
     */
    private RestTemplate initRestTemplate() {
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        CloseableHttpClient httpClient = initCustomHttpClient();

        // When the custom client could not be built, the factory keeps its own default client;
        // timeouts are still applied below.
        if (httpClient != null) {
            httpRequestFactory.setHttpClient(httpClient);
        }

        httpRequestFactory.setConnectTimeout(NimbleApiAccessor.CONNECTION_CONNECT_TIMEOUT);
        httpRequestFactory.setReadTimeout(NimbleApiAccessor.CONNECTION_READ_TIMEOUT);

        return new RestTemplate(httpRequestFactory);
    }

    /**
     * Returns null if the SSL context cannot be created; the error is printed and callers must
     * handle the null result.
     */
    private CloseableHttpClient initCustomHttpClient() {
        CloseableHttpClient httpClient = null;

        try {
            // trust only the certificates of the JVM trust store (javax.net.ssl.trustStore) and check the host name
            SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();
            TlsSocketStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
            HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy).build();

            httpClient = HttpClients.custom().setConnectionManager(cm).build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        return httpClient;
    }

    private RestTemplate createAuthenticationRestTemplate() {
        AuthenticationInterceptor authenticationInterceptor = new AuthenticationInterceptor(sessionApiAccessor);

        RestTemplate authenticationRestTemplate = initRestTemplate();

        // The authentication interceptor is appended after any interceptors already on the
        // template, so it runs after them.
        List<ClientHttpRequestInterceptor> interceptors
                = authenticationRestTemplate.getInterceptors();
        if (CollectionUtils.isEmpty(interceptors)) {
            interceptors = new ArrayList<>();
        }
        interceptors.add(authenticationInterceptor);
        authenticationRestTemplate.setInterceptors(interceptors);
        // Gives authenticated requests an error handler of the same class as the plain session
        // template.
        authenticationRestTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
        return authenticationRestTemplate;

    }

    /**
     * Gets volumes list from HPE Nimble.
     *
     * @return the volumes
     * @throws HpeNimbleApiException the HPE Nimble API exception
     */
    public List<HpeNimbleApiVolumeDto> getVolumes() throws HpeNimbleApiException {
        return volumeApiAccessor.getVolumes();
    }

    /**
     * Gets user login's role from Nimble.
     *
     * @return user role
     */
    public Optional<String> getLoginUserRole() {

        // Without a session there is no role. The username comes from the token response, not from
        // the configured user data.
        Optional<HpeNimbleSessionDto> sessionOptional = getSession();
        if (!sessionOptional.isPresent()) {
            return Optional.empty();
        }

        HpeNimbleSessionDto sessionDto = sessionOptional.get();
        Optional<HpeNimbleUserResponseDto> userResponseDtoOptional = userApiAccessor.getUserByName(sessionDto.getUsername());

        return userResponseDtoOptional.map(HpeNimbleUserResponseDto::getRole);
    }

    /**
     * Gets user session from Nimble.
     *
     * @return the session
     */
    public Optional<HpeNimbleSessionDto> getSession() {
        return sessionApiAccessor.getSession();
    }

    /**
     * Gets HPE Nimble volume.
     *
     * @param volumeId the volume id
     * @return the volume
     */
    public Optional<HpeNimbleApiVolumeDto> getVolume(String volumeId) {
        return volumeApiAccessor.getVolume(volumeId);
    }

    /**
     * Gets HPE Nimble snapshot.
     *
     * @param snapshotId the snapshot id
     * @return the snapshot
     */
    public Optional<HpeNimbleApiSnapshotDto> getSnapshot(String snapshotId) {
        return snapshotApiAccessor.getSnapshot(snapshotId);
    }

    /**
     * Clone HPE Nimble volume.
     *
     * @param command to wrap param for volume cloning
     * @return the volume
     */
    public HpeNimbleApiVolumeDto cloneVolume(CloneVolumeCommand command) {
        return volumeApiAccessor.cloneVolume(command);
    }

    /**
     * Delete HPE Nimble volume.
     * Try to offline volume and then delete.
     *
     * @param volumeId the volume id
     */
    public void deleteVolume(String volumeId) {
        // Offline comes first, then delete; if the offline call throws, the delete is not
        // attempted.
        volumeApiAccessor.offlineVolume(volumeId);
        volumeApiAccessor.deleteVolume(volumeId);
    }

    /**
     * Gets list of volume snapshots.
     *
     * @param volumeId the volume id
     * @return the list of all volume snapshots
     */
    public List<HpeNimbleApiSnapshotDto> getSnapshots(String volumeId) {
        return snapshotApiAccessor.getSnapshots(volumeId);
    }

    /**
     * Create HPE Nimble snapshot.
     *
     * @param command to wrap param for creating snapshot
     * @return the snapshot
     */
    public HpeNimbleApiSnapshotDto createSnapshotFromVolume(CreateSnapshotCommand command) {
        return snapshotApiAccessor.createSnapshotFromVolume(command);
    }

    /**
     * Delete HPE Nimble snapshot.
     * Try to offline snapshot and then delete.
     *
     * @param snapshotId the snapshot id
     */
    public void deleteSnapshot(String snapshotId) {
        // Same order as for volumes: offline first, and an exception from it skips the delete.
        snapshotApiAccessor.offlineSnapshot(snapshotId);
        snapshotApiAccessor.deleteSnapshot(snapshotId);
    }

    /**
     * Gets version of HPE Nimble OS.
     *
     * @return the version
     */
    public HpeNimbleOsVersionDto getVersion() {
        return versionApiAccessor.getVersion();
    }

    /**
     * Gets arrays list from HPE Nimble server.
     *
     * @return arrays data
     */
    public List<HpeNimbleApiArrayDto> getArrays() {
        return arrayApiAccessor.getArrays();
    }

    /**
     * Gets array by internal id from HPE Nimble server.
     *
     * @param arrayId to find in HPE Nimble
     * @return array data
     */
    public Optional<HpeNimbleApiArrayDto> getArray(String arrayId) {
        return arrayApiAccessor.getArray(arrayId);
    }
}
