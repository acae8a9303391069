/*
 * Unchecked exception that only carries a message to its caller.
 */
package com.kt.cloud.openstackapigw.exceptions;

public class BlockPathException extends RuntimeException {
    public BlockPathException(String message) {
        super(message);
    }
}
