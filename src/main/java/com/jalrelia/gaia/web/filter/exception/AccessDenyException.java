/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package com.jalrelia.gaia.web.filter.exception;

public class AccessDenyException extends Exception {
    public AccessDenyException(String message){
        super(message);
    }
}
