/*
 * Names the three share operations ManilaNetapp tracks before it publishes events.
 */
package com.kt.cloud.openstackapigw.enums;

public enum ReqCommand {
    CREATE_SHARE,
    EXTEND_SHARE,
    DELETE_SHARE
}
