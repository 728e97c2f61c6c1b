/*
 * Walks a Nimble array through the library's public calls against the host, port, user and
 * password given as the first four arguments, and prints each result. A Spring context built from
 * the accessor factory hands out the accessor, and every call then goes through it. Read-only
 * calls come first (session, role, version, arrays, volumes). A snapshot of the first volume is
 * then created, listed, found and cloned. Last, the clone is deleted before the snapshot it was
 * made from, and each is looked up again after its delete.
 */
package com.company.product.lib.nimble.example;

import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs each public call of the library once and prints its result.
 * <pre>
 *     Usage: NimbleExample host port user password [--debug]
 * </pre>
 */
public class NimbleExample {

    public static void main(String[] args) {
        // "--debug" may appear anywhere, but it is set on the interceptor before the context
        // exists, so the first request can already log.
        if (Arrays.asList(args).contains("--debug")) {
            AuthenticationInterceptor.setDebugMode(true, Logger.getLogger(NimbleExample.class.getName()));
        }
        // Try-with-resources closes the context even when a call below throws.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(NimbleApiAccessorFactory.class)) {
            // With fewer than four arguments this throws ArrayIndexOutOfBoundsException, and a
            // non-numeric port throws NumberFormatException.
            NimbleApiAccessor accessor = context.getBean(NimbleApiAccessorFactory.class).getNimbleApiAccessor(
                    new HpeNimbleServerDto(args[0], Integer.parseInt(args[1])), new HpeNimbleUserDto(args[2], args[3]));

            System.out.println("session user: " + accessor.getSession().map(HpeNimbleSessionDto::getUsername).orElse("none"));
            System.out.println("login user's role: " + accessor.getLoginUserRole().orElse("none"));
            System.out.println("OS version: " + accessor.getVersion());

            List<HpeNimbleApiArrayDto> arrays = accessor.getArrays();
            System.out.println("arrays: " + arrays);
            // Needs at least one array, or get(0) throws IndexOutOfBoundsException; the same holds
            // for volumes below.
            System.out.println("array: " + accessor.getArray(arrays.get(0).getId()));

            List<HpeNimbleApiVolumeDto> volumes = accessor.getVolumes();
            System.out.println("volumes: " + volumes);
            HpeNimbleApiVolumeDto volume = volumes.get(0);
            System.out.println("volume: " + accessor.getVolume(volume.getId()));

            // The snapshot gets a fixed name, so each run adds another "example-snapshot" until
            // the delete at the end.
            CreateSnapshotCommand createSnapshotCommand = new CreateSnapshotCommand(volume.getId(), "example-snapshot");
            createSnapshotCommand.setDescription("made by the example");
            HpeNimbleApiSnapshotDto snapshot = accessor.createSnapshotFromVolume(createSnapshotCommand);
            System.out.println("created snapshot: " + snapshot.getId() + " " + snapshot.getName());
            accessor.getSnapshots(volume.getId()).forEach(s -> System.out.println("snapshot of the volume: " + s.getId() + " " + s.getName()));
            System.out.println("snapshot found: " + accessor.getSnapshot(snapshot.getId()).map(HpeNimbleApiSnapshotDto::getName).orElse("none"));

            HpeNimbleApiVolumeDto clone = accessor.cloneVolume(new CloneVolumeCommand(snapshot.getId(), "example-clone"));
            System.out.println("cloned volume: " + clone);
            accessor.deleteVolume(clone.getId());
            // Shows what getVolume gives for an id that no longer exists.
            System.out.println("clone after delete: " + accessor.getVolume(clone.getId()));
            accessor.deleteSnapshot(snapshot.getId());
            System.out.println("snapshot after delete: " + accessor.getSnapshot(snapshot.getId()));
        }
    }
}
