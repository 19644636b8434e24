package com.calvodex.meagent.exception;

/**
 * Checked exception of the agent server, with a message and an error code.
 */
public class MEAgentException extends Exception {

    private final MEAgentErrorCodes errorCode;

    public MEAgentException(String message, MEAgentErrorCodes errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MEAgentErrorCodes getErrorCode() {
        return errorCode;
    }
}
