/*
 * Unchecked exception with a message; ManilaNetapp throws it when a temporary share never becomes
 * available.
 */
package com.kt.cloud.openstackapigw.exceptions;

public class InvalidStateException extends RuntimeException {
    public InvalidStateException(String message) {
        super(message);
    }
}
