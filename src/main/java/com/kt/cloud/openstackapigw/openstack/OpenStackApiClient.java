/*
 * Sends one HTTP request to an OpenStack API and returns the raw string response. The builder
 * collects the URI, method, optional token and optional JSON body. build turns them into encoded
 * URI components and an HttpEntity with JSON Accept and Content-Type headers. request then looks
 * up the RestTemplate bean through ApplicationContextProvider and exchanges, so the Spring context
 * must already be set when request is called.
 */
package com.kt.cloud.openstackapigw.openstack;

import com.kt.cloud.openstackapigw.configuration.ApplicationContextProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds one OpenStack API request (URI, method, X-Auth-Token, optional JSON body) and sends it
 * through the application's RestTemplate bean; the sibling of NetAppApiClient.
 */
@Slf4j
@ToString
public class OpenStackApiClient {

    /**
     * Fixed at build time, so one client always sends the same request each time request is
     * called.
     */
    private final UriComponents uriComponents;
    private final HttpMethod httpMethod;
    private final HttpEntity<String> httpEntity;

    private OpenStackApiClient(UriComponents uriComponents, HttpMethod httpMethod, HttpEntity<String> httpEntity) {
        this.uriComponents = uriComponents;
        this.httpMethod = httpMethod;
        this.httpEntity = httpEntity;
    }

    /**
     * OpenStack API 요청을 위한 파라메터 설정을 하기 위한 builder 를 반환한다.
     *
     * @return OpenStackApiClientBuilder
     */
    public static OpenStackApiClientBuilder builder() {
        return new OpenStackApiClientBuilder();
    }

    /**
     * A non-2xx status surfaces as an exception to the caller, as in NetAppApiClient.
     */
    public ResponseEntity<String> request() throws Exception {

        log.trace(toString());

        // Looked up on each call because clients are made with new, outside injection; this is the
        // same bean the application defines.
        RestTemplate restTemplate = ApplicationContextProvider.getApplicationContext().getBean(RestTemplate.class);

        ResponseEntity<String> responseEntity = restTemplate.exchange(uriComponents.toUri(), httpMethod, httpEntity, String.class);

        log.trace(responseEntity.toString());

        return responseEntity;
    }

    public static class OpenStackApiClientBuilder {

        private HttpMethod httpMethod;
        private URI uri;
        private String token;
        private String jsonBody;

        /**
         * Parsing here makes a malformed URI fail at this builder step with URISyntaxException,
         * before any client exists.
         */
        public OpenStackApiClientBuilder uri(String uri) throws URISyntaxException {
            this.uri = new URI(uri);
            return this;
        }

        public OpenStackApiClientBuilder httpMethod(HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public OpenStackApiClientBuilder token(String token) {
            this.token = token;
            return this;
        }

        public OpenStackApiClientBuilder jsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public OpenStackApiClient build() {
            // The URI is already parsed, so build().encode() only encodes its components; request
            // later turns them back into a URI with toUri.
            UriComponents uriComponents = UriComponentsBuilder.fromUri(uri).build().encode();

            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
            httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
            // 토큰 없이 요청하는 경우는 keystone password 인증뿐이다.
            if (Objects.nonNull(token)) {
                httpHeaders.add("X-Auth-Token", token);
            }

            // With no jsonBody the entity body is null, so GET and DELETE send headers only.
            HttpEntity<String> httpEntity = new HttpEntity<>(jsonBody, httpHeaders);

            // Each build returns a new immutable client, and the builder keeps its values for
            // another build.
            return new OpenStackApiClient(uriComponents, httpMethod, httpEntity);
        }
    }
}
