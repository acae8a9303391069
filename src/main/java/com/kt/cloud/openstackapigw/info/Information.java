package com.kt.cloud.openstackapigw.info;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Information {
    private static final Logger log = LoggerFactory.getLogger(Information.class);

    /**
     * 요청마다 호출자 주소, method, query 를 포함한 URI 를 한 줄로 남긴다.
     */
    public static void info(HttpServletRequest request) {
        // Adds "?" only when a query exists, so a request without one logs no trailing "?".
        String query = Objects.isNull(request.getQueryString()) ? "" : "?" + request.getQueryString();
        log.info("[{}] {} {}{}", request.getRemoteAddr(), request.getMethod(), request.getRequestURI(), query);
    }
}
