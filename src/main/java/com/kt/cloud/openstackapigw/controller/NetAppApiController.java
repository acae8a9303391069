/*
 * Forwards every request under /ncs to the NetApp API endpoint set in the kt.netapp.api-endpoint
 * property. It reuses the incoming method, headers and body, and returns the upstream response
 * unchanged. handleExchange builds the target with getUri and sends it through the injected
 * RestTemplate. Any exception from the call goes to the controller advice.
 */
package com.kt.cloud.openstackapigw.controller;

import com.kt.cloud.openstackapigw.info.Information;

import java.net.URI;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class NetAppApiController {
    private static final Logger log = LoggerFactory.getLogger(NetAppApiController.class);

    @Value("${kt.netapp.api-endpoint}")
    private String netappApiEndpointUrl;

    private final RestTemplate restTemplate;

    @RequestMapping(value = "/ncs/**")
    ResponseEntity<?> handleExchange(RequestEntity<String> requestEntity, HttpServletRequest request) throws Exception {
        log.trace("REQ[{}]", requestEntity);
        Information.info(request);

        String uri = getUri(requestEntity);
        // requireNonNull fails fast with NullPointerException when the incoming method cannot be
        // resolved to an HttpMethod.
        ResponseEntity<String> responseEntity = restTemplate.exchange(new URI(uri),
                Objects.requireNonNull(requestEntity.getMethod()),
                new HttpEntity<>(requestEntity.getBody(), requestEntity.getHeaders()),
                String.class);

        log.trace("RES[{}]", responseEntity);
        return responseEntity;
    }

    /**
     * Keeps the whole raw path, /ncs prefix included, and the raw query, so percent-encoding
     * survives into new URI; with endpoint E, a request for /ncs/v1/vols?x=1 becomes
     * E/ncs/v1/vols?x=1.
     */
    private String getUri(RequestEntity<String> requestEntity) {
        URI requestUrl = requestEntity.getUrl();
        StringBuilder sb = new StringBuilder();

        sb.append(netappApiEndpointUrl);
        sb.append(requestUrl.getRawPath());
        if (Objects.nonNull(requestUrl.getRawQuery())) {
            sb.append('?');
            sb.append(requestUrl.getRawQuery());
        }

        return sb.toString();
    }

    public NetAppApiController(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
}
