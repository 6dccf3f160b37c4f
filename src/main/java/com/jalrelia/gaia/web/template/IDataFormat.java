/*
 * Turns a raw value into display text. The implementations differ on null: some return empty text,
 * others return null.
 */
package com.jalrelia.gaia.web.template;

public interface IDataFormat {
    public String format(Object value);
}
