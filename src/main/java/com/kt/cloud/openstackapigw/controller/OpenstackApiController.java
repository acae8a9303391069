/*
 * Catch-all gateway for OpenStack service calls. It maps the first path segment to a configured
 * backend through EndPoints, lets CustomizingProcessor act before and after the call, and relays
 * the request through RestTemplate. The order matters: the URI is resolved first, so unknown or
 * blocked paths are rejected before preProcessor runs. The Optional returned by preProcessor is
 * handed to postProcessor together with the upstream response. Exceptions from any step go to the
 * controller advice.
 */
package com.kt.cloud.openstackapigw.controller;

import com.kt.cloud.openstackapigw.endpoints.EndPoints;
import com.kt.cloud.openstackapigw.info.Information;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.service.CustomizingProcessor;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class OpenstackApiController {
    private final static Logger log = LoggerFactory.getLogger(OpenstackApiController.class);

    private final RestTemplate restTemplate;
    private final EndPoints endPoints;
    private final CustomizingProcessor customizingProcessor;

    @RequestMapping(value = "/**")
    ResponseEntity<?> handleExchange(RequestEntity<String> requestEntity,
                                     HttpServletRequest request) throws Exception {

        log.trace("REQ[{}]", requestEntity);
        Information.info(request);

        // NotFoundPathException or BlockPathException thrown here become 404 responses in the
        // advice class.
        final String uri = endPoints.uriCheckAndReassemble(requestEntity);

        Optional<Share> optBackupShareInfoForDelete = customizingProcessor.preProcessor(requestEntity);

        final ResponseEntity<String> responseEntity = restTemplate.exchange(new URI(uri),
                Objects.requireNonNull(requestEntity.getMethod()),
                new HttpEntity<>(requestEntity.getBody(), requestEntity.getHeaders()),
                String.class);

        // Reached only when exchange returns without throwing; any exception from the call skips
        // postProcessor.
        customizingProcessor.postProcessor(requestEntity, responseEntity, optBackupShareInfoForDelete);

        return responseEntity;
    }

    public OpenstackApiController(final RestTemplate restTemplate,
                                  final EndPoints endPoints,
                                  final CustomizingProcessor customizingProcessor) {
        this.restTemplate = restTemplate;
        this.endPoints = endPoints;
        this.customizingProcessor = customizingProcessor;
    }
}
