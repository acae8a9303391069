package com.kt.cloud.openstackapigw.openstack.enums;

/**
 * Keystone token scope; fills "scope": {"&lt;name&gt;": {"&lt;key&gt;": &lt;value&gt;}} of a scoped auth request.
 */
public enum Scope {
    SYSTEM("system", "all"),
    DOMAIN("domain", "id"),
    PROJECT("project", "id");

    private final String name;
    private final String key;

    Scope(final String name, final String key) {
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * system scope 는 id 없이 true 이며, 그 외는 id 를 JSON 문자열로 반환한다.
     */
    public String getValue(String id) {
        // Example: PROJECT with id p1 gives "p1" with its quotes, ready to splice into JSON. The
        // id is inserted as is, so it must not contain a quote.
        return this == SYSTEM ? "true" : "\"" + id + "\"";
    }

    @Override
    public String toString() {
        // The name is the JSON key of the scope object, so changing it changes the request.
        return name;
    }
}
