/*
 * One role entry with its id and name, filled by Jackson.
 */
package com.kt.cloud.openstackapigw.openstack.response.identity_v3_roles;

import lombok.Getter;

@Getter
public class RolesItem {
    private String id;
    private String name;
}
