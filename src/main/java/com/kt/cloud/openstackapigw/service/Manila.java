/*
 * Calls the OpenStack Manila share API. fetchShare turns one share into the Share model,
 * createShare and deleteShare send requests with the caller's token, and getShareServer lists
 * share servers for a share network. Share-server lookups use the configured admin account instead
 * of the caller: it logs in through Keyston with a project scope, lists servers of the admin
 * project, keeps the active ones and then those on the requested network. Response bodies are
 * parsed with the shared ObjectMapper into DTOs before being copied into model objects.
 */
package com.kt.cloud.openstackapigw.service;

import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.model.Admin;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.openstack.OpenStackApiClient;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_share_servers.ShareServerListDto;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class Manila {

    private final String endpointShare;
    private final Keyston keyston;
    private final ObjectMapper objectMapper;

    /**
     * These three fields are injected after construction, so they hold values only once Spring has
     * finished the bean, not inside the constructor.
     */
    @Value("${kt.manila.admin-name}")
    private String adminName;

    @Value("${kt.manila.admin-password}")
    private String adminPassword;

    @Value("${kt.manila.admin-project-id}")
    private String adminProjectId;

    /**
     * openstack share api 에 share 정보를 요청하고 Share 객체를 반환한다.
     */
    public Share fetchShare(String projectId, String token, String shareId) throws Exception {

        // The caller's token is sent unchanged, and the share is read within the given project.
        ResponseEntity<String> responseEntity = OpenStackApiClient.builder()
                .uri(endpointShare + String.format("/v2/%s/shares/%s", projectId, shareId))
                .httpMethod(GET)
                .token(token)
                .build()
                .request();

        ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);

        String exportLocation = null;

        // Export location preference: the single export_location field if set, otherwise the first
        // of export_locations, otherwise null. For example a share without the single field and
        // with ["loc-a", "loc-b"] gets loc-a.
        if (Objects.nonNull(shareDto.getShare().getExportLocation())) {
            exportLocation = shareDto.getShare().getExportLocation();
        // export_locations 는 여러개 일 수 있으므로 첫번째 export location 을 사용한다.
        } else if (!shareDto.getShare().getExportLocations().isEmpty()) {
            exportLocation = shareDto.getShare().getExportLocations().get(0);
        }

        return Share.builder()
                .id(shareDto.getShare().getId())
                .name(shareDto.getShare().getName())
                .description(shareDto.getShare().getDescription())
                .size(shareDto.getShare().getSize())
                .shareProto(shareDto.getShare().getShareProto())
                .shareType(shareDto.getShare().getShareType())
                .status(shareDto.getShare().getStatus())
                .shareServerId(shareDto.getShare().getShareServerId())
                .shareNetworkId(shareDto.getShare().getShareNetworkId())
                .exportLocation(exportLocation)
                .host(shareDto.getShare().getHost())
                .build();
    }

    /**
     * share 를 생성한다.
     */
    public String createShare(String projectId, String token, String name, String description, String shareProto, String shareTypeName, int size, String shareNetworkId) throws Exception {
        // Returns the new share's id, read from the response body.
        ResponseEntity<String> responseEntity = OpenStackApiClient.builder()
                .uri(endpointShare + String.format("/v2/%s/shares", projectId))
                .httpMethod(POST)
                .token(token)
                .jsonBody(String.format("""
                        {
                          "share": {
                            "description": %s,
                            "share_type": "%s",
                            "share_proto": "%s",
                            "share_network_id": %s,
                            "share_group_id": null,
                            "name": "%s",
                            "snapshot_id": null,
                            "is_public": false,
                            "size": "%d",
                            "metadata": {
                            }
                          }
                        }""",
                        objectMapper.writeValueAsString(description),
                        escapeJson(shareTypeName),
                        escapeJson(shareProto),
                        objectMapper.writeValueAsString(shareNetworkId),
                        escapeJson(name),
                        size)
                )
                .build()
                .request();

        ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);

        return shareDto.getShare().getId();
    }

    // JSON 문자열 값으로 넣기 위해 특수문자를 이스케이프한다.
    private static String escapeJson(String value) {
        // Same escaping as in Keyston: quotes, backslashes and control characters are escaped, no
        // outer quotes are added, and null stays null.
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * share 를 삭제한다.
     */
    public void deleteShare(String projectId, String token, String shareId) throws Exception {
        // The response is not read; only exceptions from request() signal failure.
        OpenStackApiClient.builder()
                .uri(endpointShare + String.format("/v2/%s/shares/%s", projectId, shareId))
                .httpMethod(DELETE)
                .token(token)
                .build()
                .request();
    }

    /**
     * share network 에 속한 공유 서버 조회
     */
    public List<ShareServer> getShareServer(String shareNetworkId) throws Exception {
        // Each call logs in again as the admin, with one unscoped and one scoped token request,
        // before listing servers; no token is cached between calls.
        Admin admin = keyston.authProjectScope(adminName, adminPassword, adminProjectId);
        return fetchShareServers(adminProjectId, admin.getScopeToken())
                .stream()
                .filter(shareServer -> shareNetworkId.equals(shareServer.getShareNetworkId()))
                .collect(Collectors.toList());
    }

    /**
     * active 상태인 share server 정보 리스트 조회
     */
    private List<ShareServer> fetchShareServers(String projectId, String token) throws Exception {
        // Lists every share server of the given project in one request; all filtering happens
        // locally afterwards.
        ResponseEntity<String> responseEntity = OpenStackApiClient.builder()
                .uri(endpointShare + String.format("/v2/%s/share-servers", projectId))
                .httpMethod(GET)
                .token(token)
                .build()
                .request();

        ShareServerListDto shareServerListDto = objectMapper.readValue(responseEntity.getBody(), ShareServerListDto.class);
        return shareServerListDto.getShareServers()
                .stream()
                .filter(shareServersItem -> "active".equals(shareServersItem.getStatus()))
                .map(shareServersItem ->
                        ShareServer.builder()
                                .id(shareServersItem.getId())
                                .projectId(shareServersItem.getProjectId())
                                .shareNetworkId(shareServersItem.getShareNetworkId())
                                .status(shareServersItem.getStatus())
                                .host(shareServersItem.getHost())
                                .build()
                )
                .collect(Collectors.toList());
    }

    /**
     * The endpoint comes from kt.manila.api-endpoint, and paths are appended to it starting with a
     * slash.
     */
    public Manila(@Value("${kt.manila.api-endpoint}") final String endpointShare, final Keyston keyston, final ObjectMapper objectMapper) {
        this.endpointShare = endpointShare;
        this.keyston = keyston;
        this.objectMapper = objectMapper;
    }
}
