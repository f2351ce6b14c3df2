package com.obdera.di.pr.client.impl;

/**
 * Exception is thrown when server and client have different versions.
 */
class VersionMismatchException extends RuntimeException {

    /**
     * Constructs a VersionMismatchException
     *
     */
    public VersionMismatchException() {
    }

    /**
     * Constructs a VersionMismatchException
     *
     * @param exception the exception to wrap
     */
    public VersionMismatchException(Throwable exception) {
        // Keeps the IOException as cause. Being unchecked, it passes through handle's
        // IOException-only signature.
        super(exception);
    }

}
