/*
 * Jackson target for a list of projects, each with id and name.
 */
package com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_projects;

import java.util.List;

import lombok.Getter;

@Getter
public class ProjectDto {
    private List<ProjectsItem> projects;
}
