/*
 * Mutable event payload carrying a share name, a share type and a backend host, plus a type tag
 * that defaults to this class's simple name. ONLY_ME holds an expression that matches a message
 * whose "type" header equals that same name.
 */
package com.kt.cloud.openstackapigw.mqevent;

/**
 * Domain의 Contract를 대변하는 class
 */
public class CifsAccountPermitted {
    public static final String ONLY_ME = "headers['type']=='CifsAccountPermitted'";
    private String shareName;
    private String shareType;
    /**
     * Set from getSimpleName() when the field is initialised, so the default follows the class
     * name, while ONLY_ME is a literal that must be kept matching by hand.
     */
    private String type = CifsAccountPermitted.class.getSimpleName();
    private String backendHost;

    public String getShareName() {
        return this.shareName;
    }

    public String getShareType() {
        return this.shareType;
    }

    public String getType() {
        return this.type;
    }

    public String getBackendHost() {
        return this.backendHost;
    }

    public void setShareName(final String shareName) {
        this.shareName = shareName;
    }

    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setBackendHost(final String backendHost) {
        this.backendHost = backendHost;
    }

    @Override
    public String toString() {
        return "CifsAccountPermitted(shareName=" + this.getShareName() + ", shareType=" + this.getShareType() + ", type=" + this.getType() + ", backendHost=" + this.getBackendHost() + ")";
    }
}
