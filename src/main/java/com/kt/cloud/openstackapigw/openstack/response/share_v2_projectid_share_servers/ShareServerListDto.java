/*
 * Jackson target for a share-server list response, mapping its snake_case share_servers array to a
 * list.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_share_servers;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

@Getter
public class ShareServerListDto {
    @JsonProperty("share_servers")
    private List<ShareServersItem> shareServers;
}
