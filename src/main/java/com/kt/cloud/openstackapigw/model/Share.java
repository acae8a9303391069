/*
 * Describes a share: its identity, size, status, protocol, type, network, export location,
 * creation time, description, share server and host. Instances come from builder() chains ending
 * in build(), since the constructor is package-private. Unlike Admin and ShareServer, every field
 * also has a public setter, so a built Share can be changed in place afterwards. All text values,
 * including createAt, are kept as plain Strings with no parsing or checks.
 */
package com.kt.cloud.openstackapigw.model;

public class Share {

    private String id;
    private String name;
    /**
     * Primitive, so an unset size reads 0 rather than null, and a caller cannot tell "not given"
     * from a real 0.
     */
    private int size;
    private String status;
    private String shareProto;
    private String shareType;
    private String shareNetworkId;
    private String shareNetworkName;
    private String exportLocation;
    /**
     * Held as text exactly as supplied; no date parsing or format rule is applied here.
     */
    private String createAt;
    private String description;
    private String shareServerId;
    /**
     * Kept as free text separate from shareServerId; nothing in this class ties the two values
     * together.
     */
    private String host;

    /**
     * Package-private and sensitive to argument order: twelve of the thirteen parameters are
     * Strings, so two swapped arguments would still compile while storing values in the wrong
     * fields.
     */
    Share(final String id, final String name, final int size, final String status,
          final String shareProto, final String shareType, final String shareNetworkId,
          final String shareNetworkName, final String exportLocation, final String createAt,
          final String description, final String shareServerId, final String host) {
        this.id              = id;
        this.name            = name;
        this.size            = size;
        this.status          = status;
        this.shareProto      = shareProto;
        this.shareType       = shareType;
        this.shareNetworkId  = shareNetworkId;
        this.shareNetworkName= shareNetworkName;
        this.exportLocation  = exportLocation;
        this.createAt        = createAt;
        this.description     = description;
        this.shareServerId   = shareServerId;
        this.host            = host;
    }

    /**
     * Returns a fresh builder on each call, so separate builders never share staged values.
     */
    public static ShareBuilder builder() {
        return new ShareBuilder();
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getSize() {
        return this.size;
    }

    public String getStatus() {
        return this.status;
    }

    public String getShareProto() {
        return this.shareProto;
    }

    public String getShareType() {
        return this.shareType;
    }

    public String getShareNetworkId() {
        return this.shareNetworkId;
    }

    public String getShareNetworkName() {
        return this.shareNetworkName;
    }

    public String getExportLocation() {
        return this.exportLocation;
    }

    public String getCreateAt() {
        return this.createAt;
    }

    public String getDescription() {
        return this.description;
    }

    public String getShareServerId() {
        return this.shareServerId;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Each setter overwrites one field with no validation, so every holder of the same Share
     * reference sees the change.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setShareProto(final String shareProto) {
        this.shareProto = shareProto;
    }

    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }

    public void setShareNetworkId(final String shareNetworkId) {
        this.shareNetworkId = shareNetworkId;
    }

    public void setShareNetworkName(final String shareNetworkName) {
        this.shareNetworkName = shareNetworkName;
    }

    public void setExportLocation(final String exportLocation) {
        this.exportLocation = exportLocation;
    }

    public void setCreateAt(final String createAt) {
        this.createAt = createAt;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setShareServerId(final String shareServerId) {
        this.shareServerId = shareServerId;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    /**
     * Reads every value through the getters, so the output reflects the current state after any
     * setter calls.
     */
    @Override
    public String toString() {
        return "Share(id=" + this.getId() + ", name=" + this.getName() + ", size=" + this.getSize() + ", status=" + this.getStatus()
                + ", shareProto=" + this.getShareProto() + ", shareType=" + this.getShareType() + ", shareNetworkId=" + this.getShareNetworkId()
                + ", shareNetworkName=" + this.getShareNetworkName() + ", exportLocation=" + this.getExportLocation() + ", createAt="
                + this.getCreateAt() + ", description=" + this.getDescription() + ", shareServerId=" + this.getShareServerId() + ", host="
                + this.getHost() + ")";
    }

    /**
     * Mutable staging object for Share. String fields start as null and size starts as 0. Each
     * chained method returns this builder, so calls can come in any order, and a later call for
     * the same field replaces the earlier value.
     */
    public static class ShareBuilder {
        private String id;
        private String name;
        private int size;
        private String status;
        private String shareProto;
        private String shareType;
        private String shareNetworkId;
        private String shareNetworkName;
        private String exportLocation;
        private String createAt;
        private String description;
        private String shareServerId;
        private String host;

        ShareBuilder() {}

        public ShareBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public ShareBuilder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Accepts any int, negative values included; no range is enforced before the value reaches
         * the Share.
         */
        public ShareBuilder size(final int size) {
            this.size = size;
            return this;
        }

        public ShareBuilder status(final String status) {
            this.status = status;
            return this;
        }

        public ShareBuilder shareProto(final String shareProto) {
            this.shareProto = shareProto;
            return this;
        }

        public ShareBuilder shareType(final String shareType) {
            this.shareType = shareType;
            return this;
        }

        public ShareBuilder shareNetworkId(final String shareNetworkId) {
            this.shareNetworkId = shareNetworkId;
            return this;
        }

        public ShareBuilder shareNetworkName(final String shareNetworkName) {
            this.shareNetworkName = shareNetworkName;
            return this;
        }

        public ShareBuilder exportLocation(final String exportLocation) {
            this.exportLocation = exportLocation;
            return this;
        }

        public ShareBuilder createAt(final String createAt) {
            this.createAt = createAt;
            return this;
        }

        public ShareBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public ShareBuilder shareServerId(final String shareServerId) {
            this.shareServerId = shareServerId;
            return this;
        }

        public ShareBuilder host(final String host) {
            this.host = host;
            return this;
        }

        /**
         * Passes the staged values by position, in the constructor's parameter order. For example,
         * builder().id("a").size(10).build() yields a Share with id "a", size 10 and every other
         * field null.
         */
        public Share build() {
            return new Share(this.id, this.name, this.size, this.status, this.shareProto, this.shareType,
                this.shareNetworkId, this.shareNetworkName, this.exportLocation, this.createAt, this.description,
                this.shareServerId, this.host);
        }

        @Override
        public String toString() {
            // Prints the builder's own fields directly, so it shows what the next build() call
            // would use.
            return "Share.ShareBuilder(id=" + this.id + ", name=" + this.name + ", size=" + this.size + ", status="
                + this.status + ", shareProto=" + this.shareProto + ", shareType=" + this.shareType + ", shareNetworkId="
                + this.shareNetworkId + ", shareNetworkName=" + this.shareNetworkName + ", exportLocation="
                + this.exportLocation + ", createAt=" + this.createAt + ", description=" + this.description
                + ", shareServerId=" + this.shareServerId + ", host=" + this.host + ")";
        }
    }
}
