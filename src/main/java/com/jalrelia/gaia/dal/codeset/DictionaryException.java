/*
 * Checked exception carrying a message, thrown when building a dictionary fails.
 */
package com.jalrelia.gaia.dal.codeset;

public class DictionaryException extends Exception {
    
    private static final long serialVersionUID = 6681522119650089159L;

    public DictionaryException(String msg) {
        super(msg);
    }
}
