/*
 * Holds a user's id, name, password, current project and two string maps, each set once through a
 * builder. UserBuilder collects each value through chained setters, and build passes them
 * unchanged to the package-private constructor, so any value left unset stays null in the User.
 * The maps are stored as given, not copied, so whoever still holds the same HashMap sees and can
 * change what the User holds.
 */
package com.kt.cloud.openstackapigw.model;

import java.util.HashMap;

/**
 * Immutable holder of a user's identity, its projects (id to name) and one project-scoped token
 * per project (id to token); instances come from UserBuilder.
 */
public class User {
    private final String id;
    private final String name;
    private final String password;
    private final String currentProjectId;
    private final HashMap<String, String> projectMap;
    private final HashMap<String, String> tokenMap;

    /**
     * Package-private, so code outside this package can only make a User through builder().
     */
    User(final String id, final String name, final String password, final String currentProjectId,
         final HashMap<String, String> projectMap, final HashMap<String, String> tokenMap) {
        this.id               = id;
        this.name             = name;
        this.password         = password;
        this.currentProjectId = currentProjectId;
        this.projectMap       = projectMap;
        this.tokenMap         = tokenMap;
    }

    public static UserBuilder builder() {
        return new UserBuilder();
    }

    public static class UserBuilder {
        private String id;
        private String name;
        private String password;
        private String currentProjectId;
        private HashMap<String, String> projectMap;
        private HashMap<String, String> tokenMap;

        /**
         * Package-private like the User constructor, so callers start from User.builder().
         */
        UserBuilder() {}

        public UserBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public UserBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public UserBuilder password(final String password) {
            this.password = password;
            return this;
        }

        public UserBuilder currentProjectId(final String currentProjectId) {
            this.currentProjectId = currentProjectId;
            return this;
        }

        public UserBuilder projectMap(final HashMap<String, String> projectMap) {
            this.projectMap = projectMap;
            return this;
        }

        public UserBuilder tokenMap(final HashMap<String, String> tokenMap) {
            this.tokenMap = tokenMap;
            return this;
        }

        /**
         * Each call makes a new User from the builder's current values, so one builder can produce
         * several Users, and these share the same map instances.
         */
        public User build() {
            return new User(this.id, this.name, this.password, this.currentProjectId, this.projectMap,
                this.tokenMap);
        }
    }
}
