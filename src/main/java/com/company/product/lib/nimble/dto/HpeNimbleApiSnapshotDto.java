/*
 * Carries a snapshot's id, name, target name and serial number; Jackson maps the JSON keys
 * target_name and serial_number onto the camelCase fields.
 */
package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Data transfer object for snapshot of HPE Nimble.
 *
 */
@Getter
@Setter
public class HpeNimbleApiSnapshotDto {
    private String id;
    private String name;
    @JsonProperty("target_name")
    private String targetName;
    @JsonProperty("serial_number")
    private String serialNumber;

}
