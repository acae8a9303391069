/*
 * Mutable event payload with a share name, a share type, a size and a backend host, plus a type
 * tag that the no-arg constructor sets to this class's simple name. ONLY_ME holds an expression
 * that matches a message whose "type" header equals that name.
 */
package com.kt.cloud.openstackapigw.mqevent;

/**
 * Domain의 Contract를 대변하는 class
 */
public class VolumePlaced {
    public static final String ONLY_ME = "headers['type']=='VolumePlaced'";
    private String shareName;
    private String shareType;
    /**
     * Primitive int, so a payload that never has its size set reads 0 rather than null.
     */
    private int size;
    private String type;
    private String backendHost;

    /**
     * Sets the default tag here; setType can still replace it afterwards with any string.
     */
    public VolumePlaced() {
        this.type = VolumePlaced.class.getSimpleName();
    }

    public String getShareName() {
        return this.shareName;
    }

    public String getShareType() {
        return this.shareType;
    }

    public int getSize() {
        return this.size;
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

    public void setSize(final int size) {
        this.size = size;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setBackendHost(final String backendHost) {
        this.backendHost = backendHost;
    }

    @Override
    public String toString() {
        return "VolumePlaced(shareName=" + this.getShareName() + ", shareType=" + this.getShareType() + ", size=" + this.getSize() + ", type=" + this.getType() + ", backendHost=" + this.getBackendHost() + ")";
    }
}
