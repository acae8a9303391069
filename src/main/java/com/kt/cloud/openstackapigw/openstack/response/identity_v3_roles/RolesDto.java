/*
 * Jackson target for a list of roles, each with id and name.
 */
package com.kt.cloud.openstackapigw.openstack.response.identity_v3_roles;

import java.util.List;

import lombok.Getter;

@Getter
public class RolesDto {
    private List<RolesItem> roles;
}
