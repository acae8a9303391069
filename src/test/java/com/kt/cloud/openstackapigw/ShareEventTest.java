/*
 * Checks the Manila share flows through the gateway. MockRestServiceServer answers as Keystone and
 * Manila on port 9001, with ordered expectations, so each test fixes the exact sequence of
 * upstream calls. Published events are read back from the netapp-events destination of the test
 * binder. A CIFS create must first make a share server when none of the matching disk class
 * exists, and must not be forwarded when that fails. Extend publishes QosModified, delete
 * publishes VolumeRemoved with the SVM name of the server picked by the SSD rule, and a failed
 * upstream request publishes nothing.
 */
package com.kt.cloud.openstackapigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.exceptions.InvalidStateException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.messaging.Message;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 4, 5 and 6: around Manila share requests, through the gateway, with MockRestServiceServer as
 * OpenStack and the events read from the topic.
 */
@SpringBootTest(properties = "logging.level.com.kt.cloud.openstackapigw.kafka=trace")
@AutoConfigureMockMvc
@Import(TestChannelBinderConfiguration.class)
class ShareEventTest {
    /**
     * Manila base URL on the single mock host; each test appends the project and share path.
     */
    private static final String MANILA = "http://localhost:9001/v2/";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private OutputDestination outputDestination;
    @Autowired
    private ObjectMapper objectMapper;

    private MockRestServiceServer upstream;

    @BeforeEach
    void setUp() {
        upstream = MockRestServiceServer.bindTo(restTemplate).build();
        // Drops events left by earlier tests, since async tracking can publish after its test
        // ends.
        outputDestination.clear();
    }

    @Test
    void cifsCreateMakesTheShareServerFirstThenPublishesVolumePlacedAndCifsAccountPermitted() throws Exception {
        // The only server on the network is on an HDD host, so the SSD share needs a new one.
        expectAdminShareServers("""
                {"id": "srv-hdd", "share_network_id": "net-1", "status": "active", "host": "hdd@netapp#aggr1"}""");
        // The temporary NFS share must copy the request's type and network and use the caller's
        // token; its id tmp-1 is what the following GET and DELETE target.
        upstream.expect(requestTo(MANILA + "proj1/shares")).andExpect(method(HttpMethod.POST))
                .andExpect(header("X-Auth-Token", "user-token"))
                .andExpect(jsonPath("$.share.share_proto").value("NFS"))
                .andExpect(jsonPath("$.share.share_type").value("ssd_type"))
                .andExpect(jsonPath("$.share.share_network_id").value("net-1"))
                .andRespond(withSuccess(share("tmp-1", "creating", 1, "NFS"), MediaType.APPLICATION_JSON));
        // One GET answering available is enough for trackUntilAvailable to stop polling at once.
        upstream.expect(requestTo(MANILA + "proj1/shares/tmp-1")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess(share("tmp-1", "available", 1, "NFS"), MediaType.APPLICATION_JSON));
        // The temporary share is deleted before the client's create is forwarded.
        upstream.expect(requestTo(MANILA + "proj1/shares/tmp-1")).andExpect(method(HttpMethod.DELETE))
                .andRespond(withStatus(HttpStatus.ACCEPTED));
        // Only now is the client's create forwarded, with its lowercase cifs protocol unchanged.
        upstream.expect(requestTo(MANILA + "proj1/shares")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.share.share_proto").value("cifs"))
                .andRespond(withSuccess(share("sh-1", "creating", 10, "CIFS"), MediaType.APPLICATION_JSON));
        // The async tracker's GET for the new share; the available status it returns triggers the
        // events.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess(share("sh-1", "available", 10, "CIFS"), MediaType.APPLICATION_JSON));

        // The gateway answers 200 from the mocked create response, while the events are published
        // afterwards on another thread.
        mockMvc.perform(post("/share/v2/proj1/shares").header("X-Auth-Token", "user-token")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("""
                                {"share": {"name": "cifs1", "share_proto": "cifs", "share_type": "ssd_type", "share_network_id": "net-1", "size": 10}}"""))
                .andExpect(status().isOk());

        // receive waits up to 10 seconds, giving the async publish time; VolumePlaced must arrive
        // before CifsAccountPermitted.
        JsonNode volumePlaced = receive("VolumePlaced");
        assertThat(volumePlaced.get("shareName").asText()).isEqualTo("cifs1");
        assertThat(volumePlaced.get("shareType").asText()).isEqualTo("ssd_type");
        assertThat(volumePlaced.get("size").asInt()).isEqualTo(10);
        // backendHost comes from the tracked share body, not from the share-server entry.
        assertThat(volumePlaced.get("backendHost").asText()).isEqualTo("ssd@netapp#aggr1");
        JsonNode cifsAccountPermitted = receive("CifsAccountPermitted");
        assertThat(cifsAccountPermitted.get("shareName").asText()).isEqualTo("cifs1");
        assertThat(cifsAccountPermitted.get("backendHost").asText()).isEqualTo("ssd@netapp#aggr1");
        upstream.verify();
    }

    @Test
    void cifsCreateIsNotForwardedWhenTheShareServerCannotBeMade() throws Exception {
        // An empty server list gives no match, so a temporary share is always made.
        expectAdminShareServers("");
        upstream.expect(requestTo(MANILA + "proj1/shares")).andExpect(method(HttpMethod.POST))
                .andRespond(withSuccess(share("tmp-1", "creating", 1, "NFS"), MediaType.APPLICATION_JSON));
        // No method matcher: this tracking GET answers error, trackUntilAvailable returns empty
        // and the create is refused.
        upstream.expect(requestTo(MANILA + "proj1/shares/tmp-1"))
                .andRespond(withSuccess(share("tmp-1", "error", 1, "NFS"), MediaType.APPLICATION_JSON));

        // MockMvc rethrows the handler's exception wrapped, hence the root-cause check; no POST
        // for the real share is expected.
        assertThatThrownBy(() -> mockMvc.perform(post("/share/v2/proj1/shares").header("X-Auth-Token", "user-token")
                .contentType(MediaType.APPLICATION_JSON)
                .content("""
                        {"share": {"name": "cifs1", "share_proto": "CIFS", "share_type": "ssd_type", "share_network_id": "net-1", "size": 10}}""")))
                .hasRootCauseInstanceOf(InvalidStateException.class);
        // Proves that no DELETE of the temporary share and no real create were sent.
        upstream.verify();
    }

    @Test
    void extendPublishesQosModifiedWithTheNewSize() throws Exception {
        // Extend is forwarded straight to Manila; no check runs before it.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1/action")).andExpect(method(HttpMethod.POST))
                .andRespond(withStatus(HttpStatus.ACCEPTED));
        // The event reports the size 20 from this GET answer, not from the request body.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess(share("sh-1", "available", 20, "CIFS"), MediaType.APPLICATION_JSON));

        // The client gets the upstream 202 at once; QosModified follows later from the async
        // tracker.
        mockMvc.perform(post("/share/v2/proj1/shares/sh-1/action").header("X-Auth-Token", "user-token")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"os-extend\": {\"new_size\": 20}}"))
                .andExpect(status().isAccepted());

        JsonNode qosModified = receive("QosModified");
        assertThat(qosModified.get("size").asInt()).isEqualTo(20);
        assertThat(qosModified.get("shareName").asText()).isEqualTo("cifs1");
        upstream.verify();
    }

    @Test
    void deleteFindsTheShareServerBySsdRuleThenPublishesVolumeRemoved() throws Exception {
        // Expected before the DELETE is forwarded: the share is read first with the user's token
        // so its details can be kept for the event.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1")).andExpect(method(HttpMethod.GET))
                .andExpect(header("X-Auth-Token", "user-token"))
                .andRespond(withSuccess(share("sh-1", "available", 10, "CIFS"), MediaType.APPLICATION_JSON));
        // Three servers: srv-other is excluded by its network net-2 and srv-hdd by the SSD rule
        // against host ssd@netapp#aggr1, leaving srv-ssd.
        expectAdminShareServers("""
                {"id": "srv-ssd", "share_network_id": "net-1", "status": "active", "host": "ssd@netapp#aggr1"},
                {"id": "srv-hdd", "share_network_id": "net-1", "status": "active", "host": "hdd@netapp#aggr1"},
                {"id": "srv-other", "share_network_id": "net-2", "status": "active", "host": "ssd@netapp#aggr1"}""");
        // The delete itself is forwarded only after the share and server lookups.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1")).andExpect(method(HttpMethod.DELETE))
                .andRespond(withStatus(HttpStatus.ACCEPTED));
        // The tracker's first GET answers 404, which trackUntilRemovedThenPublish takes as
        // removed.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1")).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(HttpStatus.NOT_FOUND).contentType(MediaType.APPLICATION_JSON)
                        .body("{\"itemNotFound\": {\"code\": 404}}"));

        mockMvc.perform(delete("/share/v2/proj1/shares/sh-1").header("X-Auth-Token", "user-token"))
                .andExpect(status().isAccepted());

        JsonNode volumeRemoved = receive("VolumeRemoved");
        // The os_ prefix followed by the chosen server id.
        assertThat(volumeRemoved.get("svmName").asText()).isEqualTo("os_srv-ssd");
        assertThat(volumeRemoved.get("shareName").asText()).isEqualTo("cifs1");
        assertThat(volumeRemoved.get("backendHost").asText()).isEqualTo("ssd@netapp#aggr1");
        upstream.verify();
    }

    @Test
    void failedRequestPublishesNothing() throws Exception {
        // No method matcher; the 400 from Manila must reach the client unchanged.
        upstream.expect(requestTo(MANILA + "proj1/shares/sh-1/action"))
                .andRespond(withStatus(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON)
                        .body("{\"badRequest\": {\"code\": 400}}"));

        mockMvc.perform(post("/share/v2/proj1/shares/sh-1/action").header("X-Auth-Token", "user-token")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"os-extend\": {\"new_size\": 20}}"))
                .andExpect(status().isBadRequest());

        // Waits 2 seconds for any event; null means the failed extend published nothing.
        assertThat(outputDestination.receive(2000, "netapp-events")).isNull();
        upstream.verify();
    }

    /** Keystone password and project-scoped auth of the configured admin, then its share-server list. */
    private void expectAdminShareServers(String shareServers) {
        // The unscoped token comes back in the X-Subject-Token header; the body only gives the
        // user and domain ids.
        HttpHeaders unscoped = new HttpHeaders();
        unscoped.add("X-Subject-Token", "admin-unscoped");
        // The first call must be password auth for the user named admin.
        upstream.expect(requestTo("http://localhost:9001/v3/auth/tokens"))
                .andExpect(jsonPath("$.auth.identity.password.user.name").value("admin"))
                .andRespond(withStatus(HttpStatus.CREATED).headers(unscoped).contentType(MediaType.APPLICATION_JSON)
                        .body("{\"token\": {\"user\": {\"id\": \"admin-id\", \"domain\": {\"id\": \"default\"}}}}"));
        HttpHeaders scoped = new HttpHeaders();
        scoped.add("X-Subject-Token", "admin-scoped");
        // The second auth must present the unscoped token and ask for the admin-project scope,
        // which the test takes as the configured admin project.
        upstream.expect(requestTo("http://localhost:9001/v3/auth/tokens"))
                .andExpect(jsonPath("$.auth.identity.token.id").value("admin-unscoped"))
                .andExpect(jsonPath("$.auth.scope.project.id").value("admin-project"))
                .andRespond(withStatus(HttpStatus.CREATED).headers(scoped).contentType(MediaType.APPLICATION_JSON)
                        .body("{\"token\": {\"user\": {\"id\": \"admin-id\", \"domain\": {\"id\": \"default\"}}}}"));
        // Share servers are listed in the admin project with the scoped token; the caller's items
        // are joined inside the array, so "" gives an empty list.
        upstream.expect(requestTo(MANILA + "admin-project/share-servers"))
                .andExpect(header("X-Auth-Token", "admin-scoped"))
                .andRespond(withSuccess("{\"share_servers\": [" + shareServers + "]}", MediaType.APPLICATION_JSON));
    }

    private static String share(String id, String status, int size, String shareProto) {
        // Every body has type ssd_type, network net-1, host ssd@netapp#aggr1 and a null
        // share_server_id; only sh-1 gets the name cifs1, and any other id gets auto.
        return """
                {"share": {"id": "%s", "name": "%s", "status": "%s", "size": %d, "share_proto": "%s", "share_type": "ssd_type",
                 "share_network_id": "net-1", "share_server_id": null, "host": "ssd@netapp#aggr1", "export_locations": []}}"""
                .formatted(id, id.equals("sh-1") ? "cifs1" : "auto", status, size, shareProto);
    }

    private JsonNode receive(String type) throws Exception {
        // Waits up to 10 seconds for the next message on netapp-events.
        Message<byte[]> message = outputDestination.receive(10000, "netapp-events");
        assertThat(message).isNotNull();
        // Checks the type header set when publishing, so comparing successive calls also checks
        // the order of events.
        assertThat(message.getHeaders().get("type")).isEqualTo(type);
        return objectMapper.readTree(message.getPayload());
    }
}
