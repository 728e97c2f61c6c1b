/*
 * Jackson target for the token endpoint's reply, which wraps the session fields in a data object.
 */
package com.company.product.lib.nimble.api.accessor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Wrapper-object type info named data makes Jackson unwrap {"data": {...}} straight into this
 * class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonTypeName("data")
@Getter
@Setter
class SessionResponseDto {

    @JsonProperty("session_token")
    private String token;
    @JsonProperty("creation_time")
    private Date creationDate;
    private String username;
}
