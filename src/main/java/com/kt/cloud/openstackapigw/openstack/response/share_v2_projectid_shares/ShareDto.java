/*
 * Jackson maps the single share under the share key, binding the snake_case names to camelCase
 * fields through JsonProperty.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/**
 * {"share": {...}} of the share API; the create request body has the same shape.
 */
@Getter
public class ShareDto {
    private Share share;

    @Getter
    public static class Share {
        private String id;
        private String name;
        private String description;
        /**
         * An int, so a response or request without size reads as 0, not null.
         */
        private int size;
        @JsonProperty("share_proto")
        private String shareProto;
        @JsonProperty("share_type")
        private String shareType;
        private String status;
        @JsonProperty("share_server_id")
        private String shareServerId;
        @JsonProperty("share_network_id")
        private String shareNetworkId;
        /**
         * Both the singular export_location and the list export_locations are mapped; whichever
         * one is absent stays null.
         */
        @JsonProperty("export_location")
        private String exportLocation;
        @JsonProperty("export_locations")
        private List<String> exportLocations;
        private String host;
    }
}
