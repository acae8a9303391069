/*
 * Unchecked exception that carries a message and nothing else.
 */
package com.kt.cloud.openstackapigw.exceptions;

public class NotFoundPathException extends RuntimeException {
    public NotFoundPathException(String message) {
        super(message);
    }
}
