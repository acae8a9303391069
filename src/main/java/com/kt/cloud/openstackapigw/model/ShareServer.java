/*
 * Describes a share server as an immutable value made of an id, a share network id, a project id,
 * a status and a host. Unlike Share, its constructor is public, so callers may construct it
 * directly or through builder(). Fields are final and have only getters, so changing any value
 * means building a new instance.
 */
package com.kt.cloud.openstackapigw.model;

public class ShareServer {
    private final String id;
    private final String shareNetworkId;
    private final String projectId;
    private final String status;
    private final String host;

    public static ShareServerBuilder builder() {
        return new ShareServerBuilder();
    }

    /**
     * All five parameters are Strings, so their order matters: build() relies on id,
     * shareNetworkId, projectId, status and host arriving in exactly this sequence.
     */
    public ShareServer(final String id, final String shareNetworkId, final String projectId,
                       final String status, final String host) {
        this.id = id;
        this.shareNetworkId = shareNetworkId;
        this.projectId = projectId;
        this.status = status;
        this.host = host;
    }

    public String getId() {
        return this.id;
    }

    public String getShareNetworkId() {
        return this.shareNetworkId;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public String getStatus() {
        return this.status;
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public String toString() {
        return "ShareServer(id=" + this.getId() + ", shareNetworkId=" + this.getShareNetworkId() + ", projectId=" + this.getProjectId() + ", status=" + this.getStatus() + ", host=" + this.getHost() + ")";
    }

    /**
     * Fields start as null, and each setter-style method returns this builder. Any field not set
     * before build() is null in the result, and each repeated build() call makes a new
     * ShareServer.
     */
    public static class ShareServerBuilder {
        private String id;
        private String shareNetworkId;
        private String projectId;
        private String status;
        private String host;

        ShareServerBuilder() {}

        public ShareServerBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public ShareServerBuilder shareNetworkId(final String shareNetworkId) {
            this.shareNetworkId = shareNetworkId;
            return this;
        }

        public ShareServerBuilder projectId(final String projectId) {
            this.projectId = projectId;
            return this;
        }

        public ShareServerBuilder status(final String status) {
            this.status = status;
            return this;
        }

        public ShareServerBuilder host(final String host) {
            this.host = host;
            return this;
        }

        public ShareServer build() {
            return new ShareServer(this.id, this.shareNetworkId, this.projectId, this.status, this.host);
        }

        @Override
        public String toString() {
            // Shows the builder's staged values, which are what the next build() would produce.
            return "ShareServer.ShareServerBuilder(id=" + this.id + ", shareNetworkId=" + this.shareNetworkId + ", projectId=" + this.projectId + ", status=" + this.status + ", host=" + this.host + ")";
        }
    }
}
