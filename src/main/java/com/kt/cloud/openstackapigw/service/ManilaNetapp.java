/*
 * Runs NetApp-specific work around Manila share requests. Before a CIFS create, it makes sure a
 * share server of the matching disk class exists. After a create, extend or delete, it polls the
 * share and publishes events to the output binding. Polling goes through trackUntilSettled, which
 * reads the share through Manila up to 60 times, 5 seconds apart, and trackUntilAvailable narrows
 * that result to available shares. The tracking entry points are @Async, so the HTTP response is
 * not held while they poll, and their failures are only logged.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.exceptions.InvalidStateException;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.mqevent.CifsAccountPermitted;
import com.kt.cloud.openstackapigw.mqevent.QosModified;
import com.kt.cloud.openstackapigw.mqevent.VolumePlaced;
import com.kt.cloud.openstackapigw.mqevent.VolumeRemoved;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * NetApp 백엔드를 위한 Manila 공유 처리: CIFS 공유 서버 준비와, 공유 상태가 안정된 뒤 output 바인딩으로
 * NetApp 이벤트 발행.
 */
@Service
@Slf4j
public class ManilaNetapp {

    /**
     * 60 polls at 5000 ms cap tracking at about five minutes per share, plus the time each fetch
     * takes.
     */
    private static final int TRACKING_MAX_COUNT = 60;
    private static final long TRACKING_INTERVAL_MILLIS = 5000;

    private final Manila manila;
    private final Processor processor;
    private final ObjectMapper objectMapper;

    /**
     * CIFS 공유 생성 요청의 share network 에 share type 의 SSD 여부와 맞는 공유 서버가 없으면, 같은 type 과
     * network 로 NFS 공유를 만들었다 지워서 Manila 가 공유 서버를 만들게 한다.
     */
    public void autoCreateShareServerForCIFS(RequestEntity<String> requestEntity) throws Exception {
        ShareDto.Share request = objectMapper.readValue(requestEntity.getBody(), ShareDto.class).getShare();
        // The match ignores case, so "cifs" and "CIFS" both go on to the check; NFS and any other
        // protocol return at once.
        if (!"CIFS".equalsIgnoreCase(request.getShareProto())) {
            return;
        }

        // The server's host must contain SSD exactly when the share type name does; e.g. type
        // ssd_type on a network whose only host is hdd@netapp#aggr1 finds no match and goes on to
        // make a server.
        boolean ssd = isSsd(request.getShareType());
        if (manila.getShareServer(request.getShareNetworkId()).stream().anyMatch(shareServer -> isSsd(shareServer.getHost()) == ssd)) {
            return;
        }

        // For a path such as /share/v2/proj1/shares, split gives "", share, v2, proj1, shares, so
        // index 3 is the project id only while the path keeps this form.
        String projectId = requestEntity.getUrl().getPath().split("/")[3];
        String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
        // A 1 GB NFS share with the request's type and network makes Manila need a share server
        // there; it is made with the caller's token, so it lands in the caller's project.
        String shareId = manila.createShare(projectId, token, "auto-share-server-for-cifs",
                "CIFS 공유 서버 생성용 임시 공유", "NFS", request.getShareType(), 1, request.getShareNetworkId());
        log.info(">>>>> CIFS 공유 서버 생성용 NFS 공유 생성: {}", shareId);

        // Throwing stops the CIFS create before it is forwarded; the temporary share is not
        // deleted on this path.
        if (trackUntilAvailable(projectId, token, shareId).isEmpty()) {
            throw new InvalidStateException("CIFS 공유 서버 생성용 공유가 available 상태가 되지 않았습니다: " + shareId);
        }
        // Reached only once the temporary share is available, so the delete is never sent while it
        // is still creating.
        manila.deleteShare(projectId, token, shareId);
    }

    @Async
    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand command) {
        // Delegates with no backup, so a DELETE_SHARE sent through this overload publishes
        // nothing.
        trackingShareThenPublishEvent(requestEntity, responseEntity, command, Optional.empty());
    }

    /**
     * 공유가 안정될 때까지 추적한 뒤 command 에 맞는 이벤트를 발행한다. 삭제는 preProcessor 가 백업한 공유 정보를
     * 쓴다.
     */
    @Async
    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand command, Optional<Share> optBackupShareInfoForDelete) {
        // e.g. /share/v2/proj1/shares/sh-1/action gives the project id proj1 at index 3 and the
        // share id sh-1 at index 5.
        String[] pathAry = requestEntity.getUrl().getPath().split("/");
        String projectId = pathAry[3];
        String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
        try {
            switch (command) {
                case CREATE_SHARE -> {
                    // The new share id comes from the create response, since the create request
                    // carries none.
                    String shareId = objectMapper.readValue(responseEntity.getBody(), ShareDto.class).getShare().getId();
                    Optional<Share> share = trackUntilAvailable(projectId, token, shareId);
                    if (share.isPresent()) {
                        publishVolumePlaced(share.get());
                    }
                }
                case EXTEND_SHARE -> {
                    // Extend tracks the share named in the path; the event reports the size read
                    // after tracking, e.g. 20 once the extended share is available again.
                    Optional<Share> share = trackUntilAvailable(projectId, token, pathAry[5]);
                    if (share.isPresent()) {
                        QosModified event = new QosModified();
                        event.setShareName(share.get().getName());
                        event.setShareType(share.get().getShareType());
                        event.setSize(share.get().getSize());
                        event.setBackendHost(share.get().getHost());
                        publish(event, event.getType());
                    }
                }
                case DELETE_SHARE -> {
                    // Without the backed-up share details the removed share cannot be described,
                    // so nothing is tracked or published.
                    if (optBackupShareInfoForDelete.isPresent()) {
                        trackUntilRemovedThenPublish(projectId, token, optBackupShareInfoForDelete.get());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a 404 while tracking a create or extend, ends here with its
            // stack trace; being async, nothing reaches the HTTP caller.
            log.error(">>>>> {} 추적 실패: {}", command, e.getMessage(), e);
        }
    }

    /**
     * VolumePlaced is always sent first; a CIFS share then also gets CifsAccountPermitted, in that
     * order on the binding.
     */
    private void publishVolumePlaced(Share share) {
        VolumePlaced volumePlaced = new VolumePlaced();
        volumePlaced.setShareName(share.getName());
        volumePlaced.setShareType(share.getShareType());
        volumePlaced.setSize(share.getSize());
        volumePlaced.setBackendHost(share.getHost());
        publish(volumePlaced, volumePlaced.getType());

        if ("CIFS".equalsIgnoreCase(share.getShareProto())) {
            CifsAccountPermitted cifsAccountPermitted = new CifsAccountPermitted();
            cifsAccountPermitted.setShareName(share.getName());
            cifsAccountPermitted.setShareType(share.getShareType());
            cifsAccountPermitted.setBackendHost(share.getHost());
            publish(cifsAccountPermitted, cifsAccountPermitted.getType());
        }
    }

    /**
     * Removal is proven only by a 404: if the share settles as available or in an error state, or
     * tracking runs out, only a warning is logged.
     */
    private void trackUntilRemovedThenPublish(String projectId, String token, Share backup) throws Exception {
        try {
            Optional<Share> share = trackUntilSettled(projectId, token, backup.getId());
            log.warn(">>>>> 공유가 삭제되지 않아 이벤트를 발행하지 않습니다: {}", share.orElse(backup));
        } catch (HttpClientErrorException.NotFound e) {
            VolumeRemoved volumeRemoved = new VolumeRemoved();
            volumeRemoved.setShareName(backup.getName());
            volumeRemoved.setShareType(backup.getShareType());
            // NetApp 드라이버의 기본 SVM 이름은 "os_" + share server id 이다.
            volumeRemoved.setSvmName("os_" + backup.getShareServerId());
            volumeRemoved.setBackendHost(backup.getHost());
            publish(volumeRemoved, volumeRemoved.getType());
        }
    }

    private Optional<Share> trackUntilAvailable(String projectId, String token, String shareId) throws Exception {
        Optional<Share> share = trackUntilSettled(projectId, token, shareId);
        // Error states and timeouts both become empty, so callers publish nothing for them.
        if (share.isEmpty() || !"available".equals(share.get().getStatus())) {
            log.warn(">>>>> 공유가 available 상태가 되지 않았습니다: {} {}", shareId, share.orElse(null));
            return Optional.empty();
        }
        return share;
    }

    /**
     * 공유가 available 또는 error 상태가 될 때까지 일정 간격으로 조회하며, 제한 횟수 안에 안정되지 않으면 empty.
     * 공유가 없으면 fetchShare 의 HttpClientErrorException.NotFound 가 그대로 전달된다.
     */
    private Optional<Share> trackUntilSettled(String projectId, String token, String shareId) throws Exception {
        for (int count = 0; count < TRACKING_MAX_COUNT; count++) {
            Share share = manila.fetchShare(projectId, token, shareId);
            // Any status containing error, such as error_deleting, ends the loop as well as
            // available does.
            if ("available".equals(share.getStatus()) || share.getStatus().contains("error")) {
                return Optional.of(share);
            }
            // autoCreateShareServerForCIFS is not @Async, so there this sleep holds its caller for
            // up to the same five minutes.
            Thread.sleep(TRACKING_INTERVAL_MILLIS);
        }
        return Optional.empty();
    }

    private static boolean isSsd(String name) {
        // Upper-cases first, so ssd_type and SSD-type both count, while hdd@netapp#aggr1 does not.
        return name.toUpperCase().contains("SSD");
    }

    private void publish(Object event, String type) {
        log.info(">>>>> [PUB] {}", event);
        // The type header carries the event type beside the payload, so a receiver can tell events
        // apart without parsing them.
        processor.output().send(MessageBuilder.withPayload(event).setHeader("type", type).build());
    }

    public ManilaNetapp(final Manila manila, final Processor processor, final ObjectMapper objectMapper) {
        this.manila = manila;
        this.processor = processor;
        this.objectMapper = objectMapper;
    }
}
