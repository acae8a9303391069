/*
 * One share-server entry; JsonProperty maps the snake_case project and share-network ids onto
 * camelCase fields, and host names the backend.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_share_servers;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class ShareServersItem {
    private String id;
    @JsonProperty("project_id")
    private String projectId;
    @JsonProperty("share_network_id")
    private String shareNetworkId;
    private String status;
    private String host;
}
