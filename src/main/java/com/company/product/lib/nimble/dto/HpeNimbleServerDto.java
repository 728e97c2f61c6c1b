package com.company.product.lib.nimble.dto;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class HpeNimbleServerDto {
    private final String host;
    private final int port;

    private static final String VERSION = "v1";

    /**
     * Generate url with HTTPS protocol
     *
     * @param domain volume or snapshot domain
     * @return url
     */
    public String generateUrl(String domain) {
        return "https://" + host + ":" + port + "/" +VERSION + "/" + domain;
    }
}
