/*
 * Hooks around share requests that pass through the gateway. preProcessor runs before a request is
 * forwarded and postProcessor after its response arrives, and the Optional returned by the first
 * is handed to the second. Requests are classified by HTTP method plus anchored path patterns for
 * create (POST .../shares), delete (DELETE .../shares/{id}) and extend (POST
 * .../shares/{id}/action). Before a delete, the share's details are read while the share still
 * exists. After any of the three requests returns a 2xx status, the tracking event is handed to
 * ManilaNetapp.
 */
package com.kt.cloud.openstackapigw.service;

import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_action.ExtendShareDto;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CustomizingProcessor {

    private final Manila manila;
    private final ManilaNetapp manilaNetapp;
    private final ObjectMapper objectMapper;

    /**
     * [\w-]+ excludes '/', and ^...$ makes find() behave as a full match, so /share/v2/p1/shares
     * fits only the create pattern. A path like /share/v2/p1/shares/detail fits the delete
     * pattern, and the method check then filters it out for GET.
     */
    private static final Pattern CREATE_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares$");
    private static final Pattern DELETE_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares/[\\w-]+$");
    private static final Pattern EXTEND_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares/[\\w-]+/action$");

    /**
     * Returns a non-empty Optional only for a DELETE on a single share, and only when fetchShare
     * gave back a non-null Share; every other request yields empty. Exceptions from the Manila and
     * ManilaNetapp calls propagate to the caller.
     */
    public Optional<Share> preProcessor(RequestEntity<String> requestEntity) throws Exception {

        Optional<Share> optionalBackupShareInfoForDelete = Optional.empty();

        //______________________________________________________________
        // [NetApp] 공유 생성 요청 전, CIFS 공유 서버 자동 생성 프로세스
        if (POST == requestEntity.getMethod() && CREATE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find()) {
            manilaNetapp.autoCreateShareServerForCIFS(requestEntity);
            return optionalBackupShareInfoForDelete;
        }

        //______________________________________________________________
        // [NetApp] 공유 삭제 요청 전, share -> share_server 정보를 백업
        else if (DELETE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() && DELETE == requestEntity.getMethod()) {
            String path = requestEntity.getUrl().getPath();
            String[] pathAry = path.split("/");
            // Example: /share/v2/p1/shares/s9 splits into ["", share, v2, p1, shares, s9], so
            // index 3 is p1 and index 5 is s9; the pattern match guarantees both exist.
            String projectId = pathAry[3];
            String shareId = pathAry[5];
            // The requester's own token is reused, so the share is read with the caller's
            // permissions rather than an admin's.
            String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
            // share_server 정보 백업
            Share backupShareInfoForDelete = manila.fetchShare(projectId, token, shareId);
            log.debug(">>>>> backupShareInfo: {}", backupShareInfoForDelete);
            // 공유 서버 ID 가 없으면 share network 의 공유 서버에서 조회
            if (Objects.nonNull(backupShareInfoForDelete) && Objects.isNull(backupShareInfoForDelete.getShareServerId())) {
                List<ShareServer> shareServerList = manila.getShareServer(backupShareInfoForDelete.getShareNetworkId());
                // Share type and server host are matched on the substring SSD ignoring case,
                // pairing SSD shares with SSD hosts and other shares with the remaining hosts.
                // forEach overwrites the id for each match, so with several candidates the last
                // one in list order is kept, and with none the id stays null.
                if (backupShareInfoForDelete.getShareType().toUpperCase().contains("SSD")) {
                    shareServerList.stream()
                            .filter(shareServer -> shareServer.getHost().toUpperCase().contains("SSD"))
                            .forEach(shareServer -> backupShareInfoForDelete.setShareServerId(shareServer.getId()));
                } else {
                    shareServerList.stream()
                            .filter(shareServer -> !shareServer.getHost().toUpperCase().contains("SSD"))
                            .forEach(shareServer -> backupShareInfoForDelete.setShareServerId(shareServer.getId()));
                }
                log.debug(">>>>> SHARE SERVER ID: {}", backupShareInfoForDelete.getShareServerId());
            }
            // ofNullable keeps the result empty if fetchShare returned null.
            optionalBackupShareInfoForDelete = Optional.ofNullable(backupShareInfoForDelete);
        }
        return optionalBackupShareInfoForDelete;
    }

    /**
     * Every branch acts only on a 2xx status, so failed requests publish nothing.
     * optBackupShareInfoForDelete is used only by the delete branch and should be the value
     * preProcessor returned for the same request.
     */
    public void postProcessor(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, Optional<Share> optBackupShareInfoForDelete) throws JsonProcessingException {
        //______________________________________________________________
        // [공통] Share 생성 이벤트
        if (CREATE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() && POST == requestEntity.getMethod()) {
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // Share 정보 받아서 이벤트 발생
                log.info(">>>>> Share 생성 요청/응답 발생");
                manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.CREATE_SHARE);
            }
        } else if (EXTEND_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() && POST == requestEntity.getMethod()) {
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // The body is parsed only after a successful response; a body that is not valid
                // JSON throws JsonProcessingException out of this method.
                ExtendShareDto extendShareDto = objectMapper.readValue(requestEntity.getBody(), ExtendShareDto.class);
                // extend API 요청 중, os-extend 항목을 포함하여 http post method 로 요청을 보낸 경우에만 이벤트 발생 및 트래킹 ..
                if (Objects.nonNull(extendShareDto) && Objects.nonNull(extendShareDto.getOsExtend())) {
                    log.info(">>>>> Share 확장 요청/응답 발생");
                    manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.EXTEND_SHARE);
                }
            }
        }

        //______________________________________________________________
        // [공통] Share 삭제 이벤트
        else if (DELETE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() && DELETE == requestEntity.getMethod()) {
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info(">>>>> Share 삭제 요청/응답 발생");
                // The backup is passed along because it was read before the delete was sent, so it
                // still holds the share's server and network details.
                manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.DELETE_SHARE, optBackupShareInfoForDelete);
            }
        }
    }

    public CustomizingProcessor(final Manila manila, final ManilaNetapp manilaNetapp, final ObjectMapper objectMapper) {
        this.manila = manila;
        this.manilaNetapp = manilaNetapp;
        this.objectMapper = objectMapper;
    }
}
