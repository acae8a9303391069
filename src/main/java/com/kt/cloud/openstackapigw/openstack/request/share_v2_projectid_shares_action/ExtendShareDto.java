/*
 * Jackson binds the share extend action body, reading the requested size under its hyphenated and
 * underscored JSON names.
 */
package com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_action;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * POST /v2/{project_id}/shares/{share_id}/action 의 {"os-extend": {"new_size": n}} 요청
 */
@Getter
public class ExtendShareDto {
    @JsonProperty("os-extend")
    private OsExtend osExtend;

    @Getter
    public static class OsExtend {
        @JsonProperty("new_size")
        private int newSize;
    }
}
