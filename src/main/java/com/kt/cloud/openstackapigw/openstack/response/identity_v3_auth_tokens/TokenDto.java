/*
 * The nested static classes mirror the token, user and domain objects of the response, so Jackson
 * can fill each level in turn.
 */
package com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_tokens;

import lombok.Getter;

/**
 * POST /v3/auth/tokens 응답 중 token.user.id, token.user.domain.id 만 읽는다.
 */
@Getter
public class TokenDto {
    private Token token;

    @Getter
    public static class Token {
        private User user;
    }

    @Getter
    public static class User {
        private String id;
        private Domain domain;
    }

    @Getter
    public static class Domain {
        private String id;
    }
}
