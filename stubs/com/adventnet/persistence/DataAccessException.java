// Stand-in for the persistence framework's checked data access exception, which can't be had here.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }
}
