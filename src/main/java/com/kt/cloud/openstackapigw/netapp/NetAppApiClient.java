/*
 * Builds and sends one JSON HTTP call. The nested builder collects a URI, query parameters, a
 * method and an optional body, and build() turns them into an immutable client. That client's
 * request() sends them through the application's RestTemplate bean. The builder is mutable and
 * serves one client, while the client holds only final fields, so request() can be called more
 * than once.
 */
package com.kt.cloud.openstackapigw.netapp;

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

@Slf4j
@ToString
public class NetAppApiClient {

    /**
     * Already encoded by build(); request() only converts it to a java.net.URI, so no second round
     * of encoding happens at send time.
     */
    private final UriComponents uriComponents;
    private final HttpMethod httpMethod;
    /**
     * Holds the JSON Accept and Content-Type headers and the optional body; a request without a
     * body still carries the same Content-Type header.
     */
    private final HttpEntity<String> httpEntity;

    private NetAppApiClient(UriComponents uriComponents, HttpMethod httpMethod, HttpEntity<String> httpEntity) {
        this.uriComponents = uriComponents;
        this.httpMethod = httpMethod;
        this.httpEntity = httpEntity;
    }

    /**
     * NetApp API 요청을 위한 파라메터 설정을 하기 위한 builder 를 반환한다.
     *
     * @return NetAppApiClientBuilder
     */
    public static NetAppApiClientBuilder builder() {
        return new NetAppApiClientBuilder();
    }

    /**
     * Looks up RestTemplate from the Spring context on every call, so it only works once
     * ApplicationContextProvider can return the running context. Exceptions from exchange are
     * passed to the caller unchanged, and both the client and the response are logged at trace
     * level.
     */
    public ResponseEntity<String> request() throws Exception {

        log.trace(toString());

        RestTemplate restTemplate = ApplicationContextProvider.getApplicationContext().getBean(RestTemplate.class);

        ResponseEntity<String> responseEntity = restTemplate.exchange(uriComponents.toUri(), httpMethod, httpEntity, String.class);

        log.trace(responseEntity.toString());

        return responseEntity;
    }

    public static class NetAppApiClientBuilder {

        private HttpMethod httpMethod;
        /**
         * One UriComponentsBuilder per builder; uri() and queryParam() both write into it, and
         * repeating a key with queryParam() adds another value instead of replacing the first.
         */
        private final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.newInstance();
        private String jsonBody;

        /**
         * Parsing with java.net.URI first rejects malformed text with URISyntaxException before
         * anything is stored in the builder.
         */
        public NetAppApiClientBuilder uri(String uri) throws URISyntaxException {
            this.uriComponentsBuilder.uri(new URI(uri));
            return this;
        }

        public NetAppApiClientBuilder queryParam(String key, String value) {
            this.uriComponentsBuilder.queryParam(key, value);
            return this;
        }

        public NetAppApiClientBuilder httpMethod(HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public NetAppApiClientBuilder jsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public NetAppApiClient build() {
            // encode() percent-encodes each component, so callers must pass raw values: a value
            // that already contains %20 would be sent as %2520.
            UriComponents uriComponents = uriComponentsBuilder.build().encode();

            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
            httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);

            HttpEntity<String> httpEntity;
            // Without a call to jsonBody() the entity carries headers only and no body.
            if (Objects.isNull(jsonBody)) {
                httpEntity = new HttpEntity<>(httpHeaders);
            } else {
                httpEntity = new HttpEntity<>(jsonBody, httpHeaders);
            }

            return new NetAppApiClient(uriComponents, httpMethod, httpEntity);
        }
    }
}
