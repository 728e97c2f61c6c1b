/*
 * Finds a user by name by fetching the whole user detail list and filtering it in memory. The
 * constructor installs a custom response error handler on the RestTemplate it is given, so any
 * other holder of that same instance sees the change.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserResponseDto;
import com.company.product.lib.nimble.error.handler.RestTemplateResponseErrorHandler;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.web.client.RestTemplate;

class UserApiAccessor {
    private final RestTemplate restTemplate;
    private final String url;

    UserApiAccessor(RestTemplate restTemplate, HpeNimbleServerDto serverDto) {
        this.restTemplate = restTemplate;
        this.restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
        this.url = serverDto.generateUrl("users/detail");
    }

    public Optional<HpeNimbleUserResponseDto> getUserByName(String name) {
        // One unfiltered GET returns every user; the name matching happens on the client side.
        UserArrayResponseDto userArrayResponseDto = this.restTemplate.getForEntity(this.url, UserArrayResponseDto.class).getBody();
        if (userArrayResponseDto == null || userArrayResponseDto.getData() == null) {
            return Optional.empty();
        }
        HpeNimbleUserResponseDto[] users = userArrayResponseDto.getData();
        // Calling equals on the argument tolerates users with null names but requires a non-null
        // name; when names repeat, the first match in response order wins.
        return Arrays.stream(users)
                .filter(user -> name.equals(user.getName()))
                .findFirst();
    }
}
