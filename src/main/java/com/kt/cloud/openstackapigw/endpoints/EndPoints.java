/*
 * Resolves an incoming gateway path to a configured backend Service and rewrites it into the
 * backend URL. Services bound under the endpoint prefix are indexed by name into serviceMap, built
 * once by init or lazily by findServiceByName. uriCheckAndReassemble collapses repeated slashes
 * and takes the first segment as the service name. It strips that segment, checks the rest against
 * the service's block rules and appends it and the raw query to the service host.
 */
package com.kt.cloud.openstackapigw.endpoints;

import com.kt.cloud.openstackapigw.exceptions.BlockPathException;
import com.kt.cloud.openstackapigw.exceptions.NotFoundPathException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@ConfigurationProperties("endpoint")
@Component
public class EndPoints {
    private static final Logger log = LoggerFactory.getLogger(EndPoints.class);

    private static final Pattern PATTERN_DOUBLE_SLASH = Pattern.compile("\\/{2,}");
    /**
     * Matches a leading segment of word characters or hyphens, with an optional trailing slash
     * that is trimmed off when the name is extracted.
     */
    private static final Pattern PATTERN_SERVICE_PATH = Pattern.compile("^\\/[\\w-]+\\/?");

    private List<Service> openstackService;
    private HashMap<String, Service> serviceMap;

    /**
     * Request URI 체크 및 재조립
     */
    public String uriCheckAndReassemble(RequestEntity<String> requestEntity) {
        final HttpMethod httpMethod = requestEntity.getMethod();
        final URI uri = requestEntity.getUrl();
        if (uri == null || uri.getPath() == null) {
            throw new IllegalStateException("Request URI가 NULL 입니다.");
        }

        String path = uri.getRawPath();
        StringBuilder toUri = new StringBuilder();

        // Check Request Path
        path = PATTERN_DOUBLE_SLASH.matcher(path).replaceAll("\\/"); // 중복 삭제

        final Matcher matcher = PATTERN_SERVICE_PATH.matcher(path);
        if (!matcher.find()) {
            throw new NotFoundPathException(uri.getPath());
        }

        // Trace: //nova//v2.1/servers collapses to /nova/v2.1/servers; the match spans /nova/ (0
        // to 6) and char 5 is '/', so the name is substring(1,5) = nova and the remainder becomes
        // /v2.1/servers. A bare /nova leaves an empty remainder, so the target is just the host
        // plus query.
        final String serviceName = path.substring(matcher.start() + 1,
                path.charAt(matcher.end() - 1) == '/' ? matcher.end() - 1 : matcher.end());

        final Service service = Optional.ofNullable(findServiceByName(serviceName))
                .orElseThrow(() -> new NotFoundPathException(uri.getPath()));

        // The name holds only word characters and hyphens, so it passes no regex metacharacters
        // into replaceFirst.
        path = path.replaceFirst(String.format("/%s", serviceName), "");

        // Check Path - Blacklisting (디코딩한 경로로 검사하고, 전달은 인코딩된 그대로 한다)
        if (service.isBlockingPath(httpMethod, UriUtils.decode(path, StandardCharsets.UTF_8))) {
            throw new BlockPathException(uri.getPath());
        }

        final String query = (Objects.isNull(uri.getRawQuery())) ? "" : "?" + uri.getRawQuery();
        toUri.append(service.getHost()).append(path).append(query);

        return toUri.toString();
    }

    public List<Service> getOpenstackService() {
        return openstackService;
    }

    /**
     * 등록되어 있는 Service 정보 중 Name에 해당하는 Service 정보 반환
     */
    public Service findServiceByName(String name) {
        if (serviceMap == null) {
            init();
        }

        return serviceMap.get(name);
    }

    @PostConstruct
    public void init() {
        // A map set through setServiceMap skips this build. With duplicate names the later entry
        // wins, and an empty service list aborts startup with RuntimeException.
        if (serviceMap == null) {
            serviceMap = new HashMap<>();
            openstackService.forEach(os -> serviceMap.put(os.getName(), os));

            if (serviceMap.isEmpty()) {
                throw new RuntimeException("endpoints 서비스 설정이 없거나 잘못되었습니다.");
            }
        }
    }

    public void setOpenstackService(final List<Service> openstackService) {
        this.openstackService = openstackService;
    }

    public void setServiceMap(final HashMap<String, Service> serviceMap) {
        this.serviceMap = serviceMap;
    }
}
