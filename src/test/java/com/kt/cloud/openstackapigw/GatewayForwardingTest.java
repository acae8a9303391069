/*
 * Drives the gateway end to end through MockMvc while MockRestServiceServer, bound to the shared
 * RestTemplate bean, answers for every upstream host. Each test declares the exact upstream calls
 * it expects, in order, and verify checks that they all happened. The cases cover path rebuilding
 * with slash collapsing, forwarding of percent-encoded URIs, the ncs route to port 9002, JSON
 * refusals for unknown services and blacklisted paths, mapping of upstream errors and of a bad
 * host setting, and logging of messages arriving on the input binding.
 */
package com.kt.cloud.openstackapigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.kt.cloud.openstackapigw.endpoints.EndPoints;
import com.kt.cloud.openstackapigw.endpoints.Service;

import java.net.ConnectException;
import java.net.URI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 1, 2, 3 and 7: forwarding, refusals and the listener, with MockRestServiceServer as every
 * upstream host.
 */
@SpringBootTest(properties = "logging.level.com.kt.cloud.openstackapigw.kafka=trace")
@AutoConfigureMockMvc
@Import(TestChannelBinderConfiguration.class)
@ExtendWith(OutputCaptureExtension.class)
class GatewayForwardingTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private InputDestination inputDestination;
    @Autowired
    private EndPoints endPoints;

    /**
     * Rebuilt before each test, so expectations never carry over from one test to the next.
     */
    private MockRestServiceServer upstream;

    @BeforeEach
    void setUp() {
        // bindTo installs the mock in the RestTemplate bean, so every gateway call made through it
        // during the test reaches the mock instead of a network.
        upstream = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @Test
    void forwardsToTheServiceHostWithPathRebuiltAndSlashesCollapsed() throws Exception {
        // The doubled slashes must be gone while the query and body pass through; e.g.
        // /compute//v2.1///servers/1 becomes /v2.1/servers/1 on the compute host at port 9001.
        upstream.expect(requestTo("http://localhost:9001/v2.1/servers/1?x=1&y=2"))
                .andExpect(method(HttpMethod.PATCH))
                .andExpect(header("X-Auth-Token", "tok"))
                .andExpect(MockRestRequestMatchers.content().string("{\"server\": {\"name\": \"vm\"}}"))
                .andRespond(withStatus(HttpStatus.ACCEPTED).contentType(MediaType.APPLICATION_JSON).body("{\"server\": {\"id\": \"1\"}}"));
        // Expectations are ordered by default, so this request must come after the PATCH.
        upstream.expect(requestTo("http://localhost:9001/v2.1/servers/a%20b?name=a%26b&x=1"))
                .andRespond(withSuccess());

        // The first segment, compute, selects the service and is dropped from the forwarded path.
        mockMvc.perform(patch("/compute//v2.1///servers/1?x=1&y=2").header("X-Auth-Token", "tok")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"server\": {\"name\": \"vm\"}}"))
                .andExpect(status().isAccepted())
                .andExpect(content().json("{\"server\": {\"id\": \"1\"}}"));

        // Percent-encoded characters are forwarded as the client encoded them.
        mockMvc.perform(get(new URI("/compute/v2.1/servers/a%20b?name=a%26b&x=1"))).andExpect(status().isOk());
        // Fails if any expected upstream call was not made.
        upstream.verify();
    }

    @Test
    void forwardsNcsToTheNetAppEndpoint() throws Exception {
        // Unlike compute, the ncs segment stays in the forwarded path: /ncs/api/... goes to port
        // 9002 with ncs still first.
        upstream.expect(requestTo("http://localhost:9002/ncs/api/storage/volumes?fields=name"))
                .andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"records\": []}", MediaType.APPLICATION_JSON));

        upstream.expect(requestTo("http://localhost:9002/ncs/api/a%20b?name=a%26b&x=1"))
                .andRespond(withSuccess());

        mockMvc.perform(get("/ncs/api/storage/volumes?fields=name"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"records\": []}"));
        // Built from a URI so that MockMvc does not encode it again; %20 and %26 must reach the
        // upstream unchanged.
        mockMvc.perform(get(new URI("/ncs/api/a%20b?name=a%26b&x=1"))).andExpect(status().isOk());
        upstream.verify();
    }

    @Test
    void refusesUnknownServicesAndBlacklistedPathsWithJson() throws Exception {
        // The quote in the path must come back escaped, as valid JSON.
        mockMvc.perform(get("/nosuch/a\"b"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.code").value(404))
                .andExpect(jsonPath("$.error.message").value("[C-GW] Path: '/nosuch/a\"b' 는 서비스가 제공되지 않습니다. 정확한 서비스명을 사용하세요!!"));

        // The test expects this GET to match a compute blacklist pattern, so no upstream call is
        // made and the message echoes the path as sent.
        mockMvc.perform(get("/compute/os-hypervisors/\"detail"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.message").value("[C-GW] Path: '/compute/os-hypervisors/\"detail' is not serviced"));

        // The blacklist is per method: the same path is forwarded for DELETE.
        upstream.expect(requestTo("http://localhost:9001/os-hypervisors/1"))
                .andExpect(method(HttpMethod.DELETE))
                .andRespond(withSuccess());
        mockMvc.perform(delete("/compute/os-hypervisors/1")).andExpect(status().isOk());
        upstream.verify();
    }

    @Test
    void mapsUpstreamFailures() throws Exception {
        // An upstream 409 goes back to the client with its status and body unchanged.
        upstream.expect(requestTo("http://localhost:9001/v2.1/servers/9"))
                .andRespond(withStatus(HttpStatus.CONFLICT).contentType(MediaType.APPLICATION_JSON).body("{\"conflictingRequest\": {\"code\": 409}}"));
        // A refused connection gives the client a 504 with the gateway's own JSON error instead of
        // an upstream body.
        upstream.expect(requestTo("http://localhost:9001/v2.1/servers"))
                .andRespond(withException(new ConnectException("Connection refused")));

        mockMvc.perform(get("/compute/v2.1/servers/9"))
                .andExpect(status().isConflict())
                .andExpect(content().json("{\"conflictingRequest\": {\"code\": 409}}"));
        mockMvc.perform(get("/compute/v2.1/servers"))
                .andExpect(status().isGatewayTimeout())
                .andExpect(jsonPath("$.error.code").value(504));
        // Checked before the host change: no expectation is left after this, so any upstream call
        // for the bad host would fail the test.
        upstream.verify();

        // A host setting that is no valid URI gives 400 before any call.
        Service compute = endPoints.findServiceByName("compute");
        // The Service from EndPoints is shared and mutable, so its host is saved here and restored
        // in finally, keeping other tests on the real host.
        String host = compute.getHost();
        // The space makes the host no valid URI.
        compute.setHost("http://local host");
        try {
            mockMvc.perform(get("/compute/v2.1/servers"))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.error.code").value(400));
        } finally {
            compute.setHost(host);
        }
    }

    @Test
    void listenerLogsWhatArrivesOnInput(CapturedOutput output) {
        // Sent straight to the netapp-events destination of the test binder, which the input
        // binding reads.
        inputDestination.send(MessageBuilder.withPayload("{\"type\": \"VolumePlaced\"}").build(), "netapp-events");

        // Trace logging for the kafka package is turned on in the test properties, and
        // OutputCaptureExtension captures the console, so the [SUB] line with the raw payload is
        // visible.
        assertThat(output.getOut()).contains("[SUB] {\"type\": \"VolumePlaced\"}");
    }
}
