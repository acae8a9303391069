/*
 * Mutable event payload with a share name, a share type, an svmName and a backend host, plus a
 * type tag that the no-arg constructor sets to this class's simple name. ONLY_ME holds an
 * expression that matches a message whose "type" header equals that name.
 */
package com.kt.cloud.openstackapigw.mqevent;

public class VolumeRemoved {
    public static final String ONLY_ME = "headers['type']=='VolumeRemoved'";
    private String shareName;
    private String shareType;
    /**
     * Plain text with no checks; it stays null unless setSvmName is called.
     */
    private String svmName;
    private String type;
    private String backendHost;

    /**
     * Sets the default tag here; setType can still replace it afterwards with any string.
     */
    public VolumeRemoved() {
        this.type = VolumeRemoved.class.getSimpleName();
    }

    public String getShareName() {
        return this.shareName;
    }

    public String getShareType() {
        return this.shareType;
    }

    public String getSvmName() {
        return this.svmName;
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

    public void setSvmName(final String svmName) {
        this.svmName = svmName;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setBackendHost(final String backendHost) {
        this.backendHost = backendHost;
    }

    @Override
    public String toString() {
        return "VolumeRemoved(shareName=" + this.getShareName() + ", shareType=" + this.getShareType() + ", svmName=" + this.getSvmName() + ", type=" + this.getType() + ", backendHost=" + this.getBackendHost() + ")";
    }
}
