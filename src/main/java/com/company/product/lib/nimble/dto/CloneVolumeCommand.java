package com.company.product.lib.nimble.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * Data transfer object for clone volume command.
 */
@AllArgsConstructor
@Getter
public class CloneVolumeCommand {
    /**
     * The generated constructor throws NullPointerException if either argument is null.
     */
    @NonNull
    private String baseSnapshotId;
    @NonNull
    private String newVolumeName;
}
