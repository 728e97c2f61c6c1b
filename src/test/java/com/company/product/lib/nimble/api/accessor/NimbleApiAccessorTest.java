/*
 * Runs the accessor end to end against NimbleArrayStub. Each test starts the stub's HTTPS server
 * on a free loopback port and gets an accessor from the factory for the admin user. It then checks
 * results both through the accessor and by reading the stub's in-memory maps directly. JUnit makes
 * a new test instance per test, so the factory, the stub and its default data (one array, two
 * volumes, two OS versions) are fresh each time.
 */
package com.company.product.lib.nimble.api.accessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException.ExceptionType;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.company.product.lib.nimble.stub.NimbleArrayStub;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Drives the accessor from the factory, as a caller does, against the stand-in array of stubs/.
 */
class NimbleApiAccessorTest {

    private final NimbleApiAccessorFactory factory = new NimbleApiAccessorFactory();
    private final NimbleArrayStub array = new NimbleArrayStub().withDefaults();
    private int port;
    private HpeNimbleServerDto server;
    private NimbleApiAccessor accessor;

    @BeforeEach
    void startArray() throws Exception {
        // Port 0 lets the stub pick a free port, so no fixed port has to be free; the returned
        // port is the one the server DTO must use.
        port = array.start(0);
        server = new HpeNimbleServerDto("localhost", port);
        accessor = factory.getNimbleApiAccessor(server, new HpeNimbleUserDto("admin", "admin-password"));
    }

    @AfterEach
    void stopArray() {
        // Stops the server with no grace delay; each test starts its own.
        array.stop();
    }

    @Test
    void factoryKeepsOneAccessorPerServerAndUser() {
        // A new but equal user DTO gives back the same instance, so the factory matches server and
        // user by their values, not by object identity; a different user name on the same server
        // gives a separate accessor.
        assertSame(accessor, factory.getNimbleApiAccessor(server, new HpeNimbleUserDto("admin", "admin-password")));
        assertNotSame(accessor, factory.getNimbleApiAccessor(server, new HpeNimbleUserDto("operator", "admin-password")));
    }

    @Test
    void getSession() {
        HpeNimbleSessionDto session = accessor.getSession().orElseThrow();
        assertNotNull(session.getToken());
        assertEquals("admin", session.getUsername());
        // the stand-in's certificate is made out to localhost, not to 127.0.0.1
        assertEquals(Optional.empty(), factory.getNimbleApiAccessor(new HpeNimbleServerDto("127.0.0.1", port),
                new HpeNimbleUserDto("admin", "admin-password")).getSession());
    }

    @Test
    void getLoginUserRole() {
        // The stub's users list holds every user with a role, so each accessor must pick out the
        // one it logged in as: admin gets administrator, operator gets operator.
        array.addUser("operator", "operator-password", "operator");
        assertEquals(Optional.of("administrator"), accessor.getLoginUserRole());
        assertEquals(Optional.of("operator"), factory.getNimbleApiAccessor(server,
                new HpeNimbleUserDto("operator", "operator-password")).getLoginUserRole());
    }

    @Test
    void getVersionParsesTheLastOne() {
        HpeNimbleOsVersionDto version = accessor.getVersion();
        assertEquals(List.of(5, 1, 2), List.of(version.getMajor(), version.getMinor(), version.getPatch()));
    }

    @Test
    void getArrays() {
        HpeNimbleApiArrayDto first = accessor.getArrays().get(0);
        assertEquals("CS300", first.getModel());
        // Looks the array up again by the id the list gave, so getArray must reach the same
        // record.
        assertEquals("CS3", accessor.getArray(first.getId()).orElseThrow().getName());
    }

    @Test
    void getVolumes() {
        List<HpeNimbleApiVolumeDto> volumes = accessor.getVolumes();
        assertEquals(List.of("data-vol-01", "data-vol-02"), volumes.stream().map(HpeNimbleApiVolumeDto::getName).toList());
        assertEquals("data-vol-02", accessor.getVolume(volumes.get(1).getId()).orElseThrow().getName());
    }

    @Test
    void cloneVolume() {
        // add returns the object the stub keeps, so its id is the one the array knows; the
        // snapshot needs no volume to be cloned from.
        String snapshotId = array.add("snapshots", "nightly").get("id").asText();
        HpeNimbleApiVolumeDto clone = accessor.cloneVolume(new CloneVolumeCommand(snapshotId, "clone-1"));
        assertEquals("clone-1", accessor.getVolume(clone.getId()).orElseThrow().getName());
        // Reads the stub's map directly: the stub fills base_snap_id only from that field of the
        // request, so this checks what the accessor sent.
        assertEquals(snapshotId, array.objects.get("volumes").get(clone.getId()).get("base_snap_id").asText());
    }

    @Test
    void deleteVolumeTakesItOfflineFirst() {
        String volumeId = accessor.getVolumes().get(0).getId();
        // The stub answers DELETE on an online object with 409, so this passes only if the
        // accessor first sets online to false with a PUT.
        accessor.deleteVolume(volumeId);
        // The 404 for the removed id comes back as an empty Optional, not an exception.
        assertEquals(Optional.empty(), accessor.getVolume(volumeId));
    }

    @Test
    void getSnapshotsOfOneVolume() {
        List<HpeNimbleApiVolumeDto> volumes = accessor.getVolumes();
        String snapshotId = array.add("snapshots", "nightly").put("vol_id", volumes.get(0).getId()).get("id").asText();
        // This second snapshot, on the other volume, must not be listed; the stub returns every
        // snapshot unless the request carries a key=value query.
        array.add("snapshots", "other").put("vol_id", volumes.get(1).getId());

        List<HpeNimbleApiSnapshotDto> snapshots = accessor.getSnapshots(volumes.get(0).getId());
        assertEquals(List.of(snapshotId), snapshots.stream().map(HpeNimbleApiSnapshotDto::getId).toList());
        assertEquals("nightly", accessor.getSnapshot(snapshotId).orElseThrow().getName());
    }

    @Test
    void createSnapshotFromVolume() {
        String volumeId = accessor.getVolumes().get(0).getId();
        CreateSnapshotCommand command = new CreateSnapshotCommand(volumeId, "snap-1");
        // Optional fields are set after construction; both are checked below in what the stub
        // stored.
        command.setDescription("before upgrade");
        command.setWritable(true);
        HpeNimbleApiSnapshotDto snapshot = accessor.createSnapshotFromVolume(command);

        assertEquals("snap-1", accessor.getSnapshots(volumeId).get(0).getName());
        // The stub adds one to the volume's num_snaps on each snapshot POST, so the count goes
        // from 0 to 1.
        assertEquals(1, accessor.getVolume(volumeId).orElseThrow().getSnapShotCount());
        ObjectNode sent = array.objects.get("snapshots").get(snapshot.getId());
        assertEquals("before upgrade", sent.get("description").asText());
        assertTrue(sent.get("writable").asBoolean());
        // online is never set in the command, so the accessor sends it as false or leaves it out,
        // which the stub also reads as false.
        assertFalse(sent.get("online").asBoolean());
    }

    @Test
    void deleteSnapshotTakesItOfflineFirst() {
        String snapshotId = array.add("snapshots", "nightly").get("id").asText();
        // New snapshots from add are online, and the stub refuses to delete an online one with
        // 409, so this also needs the offline step first.
        accessor.deleteSnapshot(snapshotId);
        assertEquals(Optional.empty(), accessor.getSnapshot(snapshotId));
    }

    @Test
    void debugModeLogsThroughTheGivenLogger() {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger(NimbleApiAccessorTest.class.getName());
        // Keeps the records away from the parent handlers; only the handler added below sees them.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                messages.add(logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Debug mode is set through a static call, so it is switched back off in finally, even if
        // getArrays fails, to keep it from reaching other tests.
        AuthenticationInterceptor.setDebugMode(true, logger);
        try {
            accessor.getArrays();
        } finally {
            AuthenticationInterceptor.setDebugMode(false, null);
        }
        // If no message starts with the prefix, the supplier prints every captured message in the
        // failure.
        assertTrue(messages.stream().anyMatch(message -> message.startsWith("Start intercept")), messages::toString);
    }

    @Test
    void unknownIdsGiveNothing() {
        // The stub answers 404 for each unknown id, and the accessor turns that into an empty
        // Optional for all three kinds.
        assertEquals(Optional.empty(), accessor.getVolume("unknown"));
        assertEquals(Optional.empty(), accessor.getSnapshot("unknown"));
        assertEquals(Optional.empty(), accessor.getArray("unknown"));
    }

    @Test
    void forgottenTokenIsRefreshedAndTheCallRepeated() {
        String token = accessor.getSession().orElseThrow().getToken();
        // Clears the stub's valid tokens, so the next call with the cached token gets 401.
        array.forgetTokens();
        // The call still returns both default volumes, so the accessor logged in again and
        // repeated the request.
        assertEquals(2, accessor.getVolumes().size());
        // Each login makes a random UUID token, so the new session has a different one.
        assertNotEquals(token, accessor.getSession().orElseThrow().getToken());
    }

    @Test
    void wrongPasswordIsUnauthenticated() {
        NimbleApiAccessor intruder = factory.getNimbleApiAccessor(server, new HpeNimbleUserDto("admin", "wrong"));
        // Unlike the certificate mismatch in getSession, which gives an empty Optional, a 401 from
        // the login call is thrown as UNAUTHENTICATED.
        assertType(ExceptionType.UNAUTHENTICATED, intruder::getSession);
    }

    @Test
    void versionErrors() {
        // With no versions at all, the accessor has nothing to parse.
        array.versions.clear();
        assertType(ExceptionType.VERSION_NOT_FOUND, accessor::getVersion);
        array.versions.add("5.1");
        // The list now holds only 5.1, which has no patch part to fill major, minor and patch.
        assertType(ExceptionType.VERSION_INVALID_FORMAT, accessor::getVersion);
    }

    @Test
    void creatingFromAnUnknownSourceFails() {
        // The stub answers 404 when vol_id or base_snap_id is unknown; each command maps that
        // failure to its own type.
        assertType(ExceptionType.SNAPSHOT_EXCEPTION,
                () -> accessor.createSnapshotFromVolume(new CreateSnapshotCommand("unknown", "snap-1")));
        assertType(ExceptionType.VOLUME_EXCEPTION, () -> accessor.cloneVolume(new CloneVolumeCommand("unknown", "clone-1")));
    }

    /**
     * Fails unless the call throws HpeNimbleApiException, then compares its type, so each error
     * check takes one line.
     */
    private static void assertType(ExceptionType type, Executable call) {
        assertEquals(type, assertThrows(HpeNimbleApiException.class, call).getType());
    }
}
