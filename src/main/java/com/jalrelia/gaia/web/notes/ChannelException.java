package com.jalrelia.gaia.web.notes;

/**
 * Checked exception, so callers of register and close must catch or declare it.
 */
public class ChannelException extends Exception {

    /**
     * Constructs an instance of <code>ChannelException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    public ChannelException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 110L;

}
