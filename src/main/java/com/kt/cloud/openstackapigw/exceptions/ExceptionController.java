/*
 * Turns gateway failures into HTTP responses. Upstream client errors are relayed with their
 * original status, headers and body. Connection failures, bad target URIs, unknown service paths
 * and blocked paths each get a JSON error object with a fixed status and the exception message.
 * Messages are JSON-escaped before insertion, so quotes or line breaks in them cannot break the
 * hand-built body.
 */
package com.kt.cloud.openstackapigw.exceptions;

import java.net.URISyntaxException;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

@RestControllerAdvice
public class ExceptionController {
    private final static Logger log = LoggerFactory.getLogger(ExceptionController.class);

    @ExceptionHandler(value = HttpClientErrorException.class)
    ResponseEntity<?> handleHttpClientErrorException(HttpClientErrorException e) {
        log.debug(">>>>> HttpClientErrorException: CODE[{}] / BODY[{}]", e.getStatusCode(), e.getResponseBodyAsString());
        // Passes the backend's own error status, headers and body through unchanged, so the client
        // sees the backend error as if it had called the backend directly.
        return new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode());
    }

    @ExceptionHandler(value = ResourceAccessException.class)
    ResponseEntity<?> handleResourceAccessException(ResourceAccessException e) {
        // Produces {"error": {"code": 504, "title": "Gateway Timeout", "message": ...}}, the same
        // envelope the other handlers build.
        String jsonBody = String.format(
                "{\n" +
                        "  \"error\": {\n" +
                        "    \"code\": %d,\n" +
                        "    \"title\": \"%s\",\n" +
                        "    \"message\": \"%s\"\n" +
                        "  }\n" +
                        "}",
                HttpStatus.GATEWAY_TIMEOUT.value(),
                HttpStatus.GATEWAY_TIMEOUT.getReasonPhrase(),
                StringEscapeUtils.escapeJson(e.getMessage()));
        log.debug(">>>>> ResourceAccessException: CODE[{}] / BODY[{}]", HttpStatus.GATEWAY_TIMEOUT.value(), jsonBody);
        return ResponseEntity.status(HttpStatus.GATEWAY_TIMEOUT)
                .contentType(MediaType.APPLICATION_JSON)
                .body(jsonBody);
    }

    /**
     * Raised when the reassembled target string is not a valid URI, for example because a
     * configured host is not one; reported as 400.
     */
    @ExceptionHandler(value = URISyntaxException.class)
    ResponseEntity<?> handleURISyntaxException(URISyntaxException e) {
        String jsonBody = String.format(
                "{\n" +
                        "  \"error\": {\n" +
                        "    \"code\": %d,\n" +
                        "    \"title\": \"%s\",\n" +
                        "    \"message\": \"%s\"\n" +
                        "  }\n" +
                        "}",
                HttpStatus.BAD_REQUEST.value(),
                HttpStatus.BAD_REQUEST.getReasonPhrase(),
                StringEscapeUtils.escapeJson(e.getMessage()));
        log.debug(">>>>> URISyntaxException: CODE[{}] / BODY[{}]", HttpStatus.BAD_REQUEST.value(), jsonBody);
        // Only this handler answers 400; the others answer 404, 504 or the upstream status.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(MediaType.APPLICATION_JSON)
                .body(jsonBody);
    }

    @ExceptionHandler(value = NotFoundPathException.class)
    ResponseEntity<?> handleNotFoundPathException(NotFoundPathException e) {
        String jsonBody = String.format(
                "{\n" +
                        "  \"error\": {\n" +
                        "    \"code\": %d,\n" +
                        "    \"title\": \"%s\",\n" +
                        "    \"message\": \"%s\"\n" +
                        "  }\n" +
                        "}",
                HttpStatus.NOT_FOUND.value(),
                HttpStatus.NOT_FOUND.getReasonPhrase(),
                String.format("[C-GW] Path: '%s' 는 서비스가 제공되지 않습니다. 정확한 서비스명을 사용하세요!!", StringEscapeUtils.escapeJson(e.getMessage())));
        log.debug(">>>>> NotFoundPathException: CODE[{}] / BODY[{}]", HttpStatus.NOT_FOUND.value(), jsonBody);
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .contentType(MediaType.APPLICATION_JSON)
                .body(jsonBody);

    }

    @ExceptionHandler(value = BlockPathException.class)
    ResponseEntity<?> handleBlockPathException(BlockPathException e) {
        String jsonBody = String.format(
                "{\n" +
                        "  \"error\": {\n" +
                        "    \"code\": %d,\n" +
                        "    \"title\": \"%s\",\n" +
                        "    \"message\": \"%s\"\n" +
                        "  }\n" +
                        "}",
                HttpStatus.NOT_FOUND.value(),
                HttpStatus.NOT_FOUND.getReasonPhrase(),
                String.format("[C-GW] Path: '%s' is not serviced", StringEscapeUtils.escapeJson(e.getMessage())));
        log.debug(">>>>> BlockPathException: CODE[{}] / BODY[{}]", HttpStatus.NOT_FOUND.value(), jsonBody);
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .contentType(MediaType.APPLICATION_JSON)
                .body(jsonBody);

    }
}
