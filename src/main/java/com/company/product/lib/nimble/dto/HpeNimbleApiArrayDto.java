package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Hpe Nimble Array DTO. </br>
 * <pre>
 *  Response example:
 *
{
  "full_name": "CS3_[admin]_285",
  "id": "092872096548bfa8460000000000000000000000e6",
  "model": "CS300",
  "name": "CS3",
  "os_version": "5.1.2.0-353677-opt",
  "product": "CS",
  "release_id": "5.1.2.0-353677",
  "rtm": false,
  "serial": "CM0000000285",
  "timezone": "Asia/Tokyo",
  "unresolved_alerts": 0,
  "warranty_end": "2025-10-04"
}
 *
 * </pre>
 *
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class HpeNimbleApiArrayDto {
    /**
     * Only name, id and model are kept from the array response shown above; setters return this
     * for chaining.
     */
    private String name;
    private String id;
    private String model;
}
