package com.kt.cloud.openstackapigw.endpoints;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * One entry of endpoint.openstack-service: the service name (first path segment), its host, and
 * per HTTP method the regular expressions of paths that are not serviced.
 */
public class Service {
    private String name;
    private String host;
    /**
     * Empty by default, so a service configured without a blacklist blocks no path.
     */
    private Map<HttpMethod, List<String>> blacklist = new HashMap<>();

    /**
     * path 는 서비스명이 제거된 경로이며, 정규식 전체가 일치해야 차단된다.
     */
    public boolean isBlockingPath(HttpMethod httpMethod, String path) {
        // A method with no list blocks nothing; the tests show an os-hypervisors path refused for
        // GET while a DELETE on the same prefix is forwarded.
        return blacklist.getOrDefault(httpMethod, List.of()).stream().anyMatch(path::matches);
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setBlacklist(final Map<HttpMethod, List<String>> blacklist) {
        this.blacklist = blacklist;
    }
}
