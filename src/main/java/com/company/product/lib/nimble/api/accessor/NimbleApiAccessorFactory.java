/*
 * Hands out one NimbleApiAccessor per combination of server and credentials. It builds the
 * accessor on the first request and reuses it after that, so the session cached inside it lasts
 * across calls. The lookup and the insert both run under one class-wide lock, so concurrent first
 * calls for the same key build just one accessor. Every accessor it creates shares the single
 * ObjectMapper.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class NimbleApiAccessorFactory {

    private static final Object LOCK = new Object();

    private final Map<String, NimbleApiAccessor> nimbleApiAccessorMap = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Gets nimble api accessor from memory cache or creates it anew if cache does not contain it.
     *
     * @param hpeNimbleServerDto the nimble server data
     * @param hpeNimbleUserDto   the nimble user data
     * @return the nimble api accessor
     */
    public NimbleApiAccessor getNimbleApiAccessor(@NonNull HpeNimbleServerDto hpeNimbleServerDto,
                                                  @NonNull HpeNimbleUserDto hpeNimbleUserDto) {

        String cacheKey = createAccessorCacheKey(hpeNimbleServerDto, hpeNimbleUserDto);
        // Keeping containsKey and put in one critical section stops two threads from each building
        // an accessor for the same key.
        synchronized (LOCK) {
            if (nimbleApiAccessorMap.containsKey(cacheKey)) {
                return nimbleApiAccessorMap.get(cacheKey);
            } else {
                NimbleApiAccessor nimbleApiAccessor = new NimbleApiAccessor(hpeNimbleServerDto, hpeNimbleUserDto, objectMapper);
                nimbleApiAccessorMap.put(cacheKey, nimbleApiAccessor);
                return nimbleApiAccessor;
            }
        }

    }

    private String createAccessorCacheKey(HpeNimbleServerDto hpeNimbleServerDto, HpeNimbleUserDto hpeNimbleUserDto) {
        // The password is part of the key, so a changed password yields a new accessor and not the
        // old session.
        return hpeNimbleServerDto.generateUrl("api-accessor-factory") + hpeNimbleUserDto.getUserName() + hpeNimbleUserDto.getPassword();
    }
}
