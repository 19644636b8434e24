package com.calvodex.meagent.exception;

/**
 * Error codes carried by MEAgentException.
 */
public enum MEAgentErrorCodes {
    PRECONDITION_FAILED,
    EXTERNAL_ERROR,
    MISSING_VALUE
}
