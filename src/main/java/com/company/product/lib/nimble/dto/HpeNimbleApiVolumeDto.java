package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Data transfer object for HPE Nimble volume.</br>
 *  <pre>
 * Response example:
 *
[
  {
    "agent_type": "none",
    "application_category": "other",
    "cache_pinned": false,
    "caching_enabled": true,
    "clone": false,
    "creation_time": 1759641615,
    "dedupe_enabled": true,
    "description": "",
    "full_name": "data-vol-02",
    "iscsi_sessions": null,
    "id": "0928720940ff61d20b0000000000000000000000e3",
    "last_modified": 1759641615,
    "limit_iops": -1,
    "limit_mbps": -1,
    "multi_initiator": false,
    "name": "data-vol-02",
    "num_connections": 0,
    "num_snaps": 0,
    "online_snaps": 0,
    "parentId": "00000000000000000000000000000000000000e3",
    "serial_number": "0c2727ad0000e3",
    "reserve": 1036800,
    "size": 10485760,
    "snap_collections": 0,
    "target_name": "iqn.2007-11.com.nimblestorage:disk092872",
    "usage": 53248,
    "usage_valid": true,
    "volume_name": "data-vol-02",
    "volcoll_id": null,
    "volcoll_name": ""
  }
]
 * </pre>
 *
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class HpeNimbleApiVolumeDto {
    /**
     * Only these fields are mapped; setters return this, so calls can be chained.
     */
    private String name;
    private String id;
    @JsonProperty("serial_number")
    private String serialNumber;
    /**
     * Maps num_snaps; if the field is absent, the count stays 0.
     */
    @JsonProperty("num_snaps")
    private int snapShotCount;
    @JsonProperty("target_name")
    private String targetName;


}
