/*
 * Predicate used by Dictionary.toArray(filter); returning true keeps the entry.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.entities.ICodeData;

public interface IDictionaryFilter {

    boolean filter(ICodeData codeData);
}
