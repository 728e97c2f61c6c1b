package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Data transfer object for create snapshot command. </br>
 * <pre>
 *     Example code:
 *      CreateSnapshotCommand cmd = new CreateSnapshotCommand(vol.getId(), "FlashName");
 *         cmd.setWritable(false);
 *         cmd.setOnline(true);
 *
 * </pre>
 *
 *
 */
@RequiredArgsConstructor
@Getter
public class CreateSnapshotCommand {
    /**
     * The constructor takes volumeId and snapshotName only and throws NullPointerException if
     * either is null.
     */
    @NonNull
    private String volumeId;
    @NonNull
    private String snapshotName;
    @Setter
    private String description;
    /**
     * Both flags default to false, giving an offline, read-only snapshot unless set.
     */
    @Setter
    private boolean online = false;
    @Setter
    private boolean writable = false;

}
