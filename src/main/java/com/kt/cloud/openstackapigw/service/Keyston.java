/*
 * Talks to the Keystone identity API for the gateway. Every flow starts with a password login that
 * returns an unscoped token in the X-Subject-Token header, then trades that token for scoped ones.
 * fetch builds a User with one project-scoped token per project the account can reach, while
 * authWithScope and its three wrappers build an Admin holding one token for a system, domain or
 * project scope. The add and remove methods use an Admin's scoped token to grant or revoke the
 * admin role on a project, checking first with HEAD so each call changes state only when needed.
 */
package com.kt.cloud.openstackapigw.service;

import static com.kt.cloud.openstackapigw.openstack.enums.Scope.DOMAIN;
import static com.kt.cloud.openstackapigw.openstack.enums.Scope.PROJECT;
import static com.kt.cloud.openstackapigw.openstack.enums.Scope.SYSTEM;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.HEAD;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.exceptions.InvalidStateException;
import com.kt.cloud.openstackapigw.model.Admin;
import com.kt.cloud.openstackapigw.model.User;
import com.kt.cloud.openstackapigw.openstack.OpenStackApiClient;
import com.kt.cloud.openstackapigw.openstack.enums.Scope;
import com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_projects.ProjectDto;
import com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_projects.ProjectsItem;
import com.kt.cloud.openstackapigw.openstack.response.identity_v3_auth_tokens.TokenDto;
import com.kt.cloud.openstackapigw.openstack.response.identity_v3_roles.RolesDto;
import com.kt.cloud.openstackapigw.openstack.response.identity_v3_roles.RolesItem;

import java.util.HashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
@Slf4j
public class Keyston {

    private final String endpointIdentity;
    private final ObjectMapper objectMapper;

    /**
     * Sends 2 + N requests for an account in N projects: one password login, one project listing
     * and one scoped login per project. The first project in the listing becomes the current one,
     * so the order Keystone returns decides it.
     */
    public User fetch(String name, String password) throws Exception {

        ResponseEntity<String> responseEntity;

        /*
         * 인증 (Unscoped)
         */
        responseEntity = passwordAuthWithUnscopedAuth(name, password);

        // get unscoped token
        TokenDto unscopedTokenDto = objectMapper.readValue(responseEntity.getBody(), TokenDto.class);

        // The token travels in a response header, not the body; requireNonNull turns a missing
        // header into a NullPointerException, and only the first header value is used.
        String unscopedToken = Objects.requireNonNull(responseEntity.getHeaders().get("X-Subject-Token")).get(0);

        /*
         * 사용자가 속한 프로젝트 조회
         */
        responseEntity = OpenStackApiClient.builder()
                .uri(endpointIdentity + "/v3/auth/projects")
                .httpMethod(GET)
                .token(unscopedToken)
                .build()
                .request();

        ProjectDto projectDto = objectMapper.readValue(responseEntity.getBody(), ProjectDto.class);

        // Checked before any scoped login, so an account with no projects fails without further
        // calls.
        if (projectDto.getProjects().isEmpty()) {
            throw new InvalidStateException("해당 계정에 부여된 프로젝트가 존재하지 않습니다.");
        }

        HashMap<String, String> projectMap = new HashMap<>();
        HashMap<String, String> tokenMap = new HashMap<>();

        // Both maps are keyed by project id; a repeated id would overwrite the earlier entry in
        // each.
        for (ProjectsItem project : projectDto.getProjects()) {

            projectMap.put(project.getId(), project.getName());

            // get scoped token
            String scopedToken = tokenAuthWithScopedAuth(PROJECT, unscopedToken, project.getId());

            tokenMap.put(project.getId(), scopedToken);
        }

        return User.builder()
                .id(unscopedTokenDto.getToken().getUser().getId())
                .name(name)
                .password(password)
                .currentProjectId(projectDto.getProjects().get(0).getId())
                .projectMap(projectMap)
                .tokenMap(tokenMap)
                .build();
    }

    /**
     * keystone 에게 계정 정보를 이용하여 인증(Password - Unscoped)을 요청하고 결과를 반환한다.
     * <pre>
     * - 인증 요청시 도메인을 명시함. (현재는 default 도메인을 사용중)
     * </pre>
     *
     * @param userName 계정 이름
     * @param password 계정 비밀번호
     * @return ResponseEntity
     * @throws Exception commons exception
     */
    public ResponseEntity<String> passwordAuthWithUnscopedAuth(String userName, String password) throws Exception {
        // The name and password are escaped and placed inside the template's quotes, so characters
        // such as a double quote or a backslash cannot break the JSON; the domain id is fixed in
        // the template.
        return OpenStackApiClient.builder()
                .uri(endpointIdentity + "/v3/auth/tokens")
                .httpMethod(POST)
                .jsonBody(
                        String.format("""
                                        {
                                          "auth": {
                                            "identity": {
                                              "methods": [
                                                "password"
                                              ],
                                              "password": {
                                                "user": {
                                                  "name": "%s",
                                                  "domain": {
                                                    "id": "default"
                                                  },
                                                  "password": "%s"
                                                }
                                              }
                                            }
                                          }
                                        }""",
                                escapeJson(userName),
                                escapeJson(password)
                        )
                )
                .build()
                .request();
    }

    // JSON 문자열 값으로 넣기 위해 특수문자를 이스케이프한다.
    private static String escapeJson(String value) {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, which is why the templates supply them; for example the input a"b comes back as
        // a\"b, and null stays null.
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * keystone 에게 인증(Token - Scoped)을 요청하고 scoped token 을 반환한다.
     * <pre>
     * - 사용자는 unscoped 토큰을 발급받은 이후 필요한 토큰의 scope 를 알맞게 재요청하여 필요로 하는 scoped 토큰을 발급받아 사용해야 한다.
     * </pre>
     *
     * @param scope         scope
     * @param unscopedToken 발급받은 unscoped 토큰
     * @param id            scope 별로 지정이 필요한 id
     * @return scoped token
     * @throws Exception commons exception
     */
    public String tokenAuthWithScopedAuth(Scope scope, String unscopedToken, String id) throws Exception {
        // scope.toString() names the scope object and getKey() its field. getValue(id) is inserted
        // without quotes, so it must already be JSON text such as a quoted string or an object.
        // The unscoped token is inserted as given.
        ResponseEntity<String> responseEntity = OpenStackApiClient.builder()
                .uri(endpointIdentity + "/v3/auth/tokens")
                .httpMethod(POST)
                .jsonBody(
                        String.format("""
                                        {
                                          "auth": {
                                            "identity": {
                                              "methods": [
                                                "token"
                                              ],
                                              "token": {
                                                "id": "%s"
                                              }
                                            },
                                            "scope": {
                                              "%s": {
                                                "%s": %s
                                              }
                                            }
                                          }
                                        }""",
                                unscopedToken,
                                scope.toString(),
                                scope.getKey(),
                                scope.getValue(id)
                        )
                )
                .build()
                .request();

        // As with the password login, the new token is read from the X-Subject-Token header, and a
        // missing header raises NullPointerException.
        return Objects.requireNonNull(responseEntity.getHeaders().get("X-Subject-Token")).get(0);
    }

    /**
     * admin 권한으로 system scope 를 가진 토큰을 발급받는다.
     */
    public Admin authSystemScope(String userName, String password) throws Exception {
        // A system scope needs no id, and authWithScope leaves the null in place for SYSTEM.
        return authWithScope(SYSTEM, userName, password, null);
    }

    /**
     * admin 권한으로 domain scope 를 가진 토큰을 발급받는다.
     */
    public Admin authDomainScope(String userName, String password) throws Exception {
        // Passing null lets authWithScope fill in the domain id of the user who logged in.
        return authWithScope(DOMAIN, userName, password, null);
    }

    /**
     * admin 권한으로 project scope 를 가진 토큰을 발급받는다.
     */
    public Admin authProjectScope(String userName, String password, String projectId) throws Exception {
        return authWithScope(PROJECT, userName, password, projectId);
    }

    /**
     * admin 권한으로 scope 를 가진 토큰을 발급받는다.
     */
    public Admin authWithScope(Scope scope, String userName, String password, String id) throws Exception {
        ResponseEntity<String> responseEntity;

        /*
         * 인증 (Unscoped)
         */
        responseEntity = passwordAuthWithUnscopedAuth(userName, password);

        String unscopedToken = Objects.requireNonNull(responseEntity.getHeaders().get("X-Subject-Token")).get(0);

        // The body is parsed only to read the user's id and domain; the unscoped token itself
        // comes from the header above.
        TokenDto unscopedTokenDto = objectMapper.readValue(responseEntity.getBody(), TokenDto.class);

        String userId = unscopedTokenDto.getToken().getUser().getId();

        // When no id is given, any scope other than SYSTEM falls back to the user's domain id from
        // the unscoped token body; an explicit id is always kept.
        if (id == null && scope != SYSTEM) {
            id = unscopedTokenDto.getToken().getUser().getDomain().getId();
        }

        /*
         * 인증 (Scoped)
         */
        String scopedToken = tokenAuthWithScopedAuth(scope, unscopedToken, id);

        // The role methods below read userId and scopeToken from this object.
        return Admin.builder()
                .userId(userId)
                .userName(userName)
                .password(password)
                .unscopedToken(unscopedToken)
                .scope(scope)
                .scopeToken(scopedToken)
                .build();
    }

    /**
     * HEAD first, then PUT only if the role is missing, so calling it twice still leaves a single
     * grant. The check and the change each look up the admin role id, so an add that grants costs
     * four requests: role lookup, HEAD, role lookup, PUT.
     */
    public void addAdminOnProject(Admin admin, String projectId) throws Exception {
        if (!checkAdminOnProject(admin, projectId)) {
            addOrRemoveAdminOnProject(PUT, admin, projectId);
        }
    }

    /**
     * Mirror of addAdminOnProject: DELETE is sent only after HEAD confirms the role assignment
     * exists.
     */
    public void removeAdminOnProject(Admin admin, String projectId) throws Exception {
        if (checkAdminOnProject(admin, projectId)) {
            addOrRemoveAdminOnProject(DELETE, admin, projectId);
        }
    }

    private boolean checkAdminOnProject(Admin admin, String projectId) throws Exception {

        // Starts true because request() returning normally means the HEAD found the assignment.
        boolean existAdmin = true;

        // Only a 404 from HEAD counts as "no role"; network or authorization failures and a failed
        // admin role lookup are thrown to the caller.
        try {

            OpenStackApiClient.builder()
                    .uri(endpointIdentity + String.format("/v3/projects/%s/users/%s/roles/%s", projectId, admin.getUserId(), getAdminRoleId(admin.getScopeToken())))
                    .httpMethod(HEAD)
                    .token(admin.getScopeToken())
                    .build()
                    .request();

        } catch (HttpClientErrorException.NotFound e) {
            existAdmin = false;
        }

        return existAdmin;
    }

    /**
     * Grant and revoke use the same role-assignment URL; only the method differs, PUT to grant and
     * DELETE to revoke.
     */
    private void addOrRemoveAdminOnProject(HttpMethod httpMethod, Admin admin, String projectId) throws Exception {

        OpenStackApiClient.builder()
                .uri(endpointIdentity + String.format("/v3/projects/%s/users/%s/roles/%s", projectId, admin.getUserId(), getAdminRoleId(admin.getScopeToken())))
                .httpMethod(httpMethod)
                .token(admin.getScopeToken())
                .build()
                .request();
    }

    /**
     * The name filter in the query narrows the list, and the exact equals check keeps only a role
     * named admin. The first such role wins, and finding none raises RuntimeException.
     */
    private String getAdminRoleId(String token) throws Exception {

        ResponseEntity<String> responseEntity = OpenStackApiClient.builder()
                .uri(endpointIdentity + "/v3/roles?name=admin")
                .httpMethod(GET)
                .token(token)
                .build()
                .request();

        RolesDto rolesDto = objectMapper.readValue(responseEntity.getBody(), RolesDto.class);

        return rolesDto.getRoles().stream()
                .filter(rolesItem -> rolesItem.getName().equals("admin"))
                .map(RolesItem::getId)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("admin role id not found"));
    }

    /**
     * The endpoint comes from kt.keystone.api-endpoint, and every path is appended with a leading
     * slash, so a trailing slash in the value would produce a double slash.
     */
    public Keyston(@Value("${kt.keystone.api-endpoint}") final String endpointIdentity, final ObjectMapper objectMapper) {
        this.endpointIdentity = endpointIdentity;
        this.objectMapper = objectMapper;
    }
}
