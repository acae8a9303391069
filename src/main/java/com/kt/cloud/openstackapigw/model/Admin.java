/*
 * Holds one user's credentials as an immutable value: an id, a name, a password, an unscoped
 * token, a scope token and a Scope. Code outside this package can create instances only through
 * builder(), because the constructor is package-private. Every field is final and has only a
 * getter, so changing any value means building a new Admin.
 */
package com.kt.cloud.openstackapigw.model;

import com.kt.cloud.openstackapigw.openstack.enums.Scope;

public class Admin {
    private final String userId;
    private final String userName;
    private final String password;
    private final String unscopedToken;
    private final String scopeToken;
    private final Scope  scope;

    /**
     * Stores each argument as given with no checks, so a null passed in, or a field left unset in
     * the builder, is what the matching getter returns.
     */
    Admin(final String userId, final String userName, final String password,
        final String unscopedToken, final String scopeToken, final Scope scope) {
        this.userId        = userId;
        this.userName      = userName;
        this.password      = password;
        this.unscopedToken = unscopedToken;
        this.scopeToken    = scopeToken;
        this.scope         = scope;
    }

    public static AdminBuilder builder() {
        return new AdminBuilder();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUnscopedToken() {
        return unscopedToken;
    }

    public String getScopeToken() {
        return scopeToken;
    }

    public Scope getScope() {
        return scope;
    }

    /**
     * Collects values through chained calls that each return this same builder. Fields start as
     * null, and build() can be called more than once, each call making a new Admin from the values
     * held at that moment.
     */
    public static class AdminBuilder {
        private String userId;
        private String userName;
        private String password;
        private String unscopedToken;
        private String scopeToken;
        private Scope  scope;

        AdminBuilder() {}

        public AdminBuilder userId(final String userId) {
            this.userId = userId;
            return this;
        }

        public AdminBuilder userName(final String userName) {
            this.userName = userName;
            return this;
        }

        public AdminBuilder password(final String password) {
            this.password = password;
            return this;
        }

        public AdminBuilder unscopedToken(final String unscopedToken) {
            this.unscopedToken = unscopedToken;
            return this;
        }

        public AdminBuilder scopeToken(final String scopeToken) {
            this.scopeToken = scopeToken;
            return this;
        }

        public AdminBuilder scope(final Scope scope) {
            this.scope = scope;
            return this;
        }

        public Admin build() {
            return new Admin(this.userId, this.userName, this.password, this.unscopedToken,
                this.scopeToken, this.scope);
        }

        @Override
        public String toString() {
            // Lists all six builder fields in declaration order, each as currently held.
            return "Admin.AdminBuilder(userId=" + this.userId + ", userName=" + this.userName
                + ", password=" + this.password + ", unscopedToken=" + this.unscopedToken
                + ", scopeToken=" + this.scopeToken + ", scope=" + this.scope + ")";
        }
    }
}
