/*
 * One project entry with its id and name, filled by Jackson.
 */
package com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_projects;

import lombok.Getter;

@Getter
public class ProjectsItem {
    private String id;
    private String name;
}
