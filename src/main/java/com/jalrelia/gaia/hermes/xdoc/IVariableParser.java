/*
 * Supplies replacement text when an EL property cannot be resolved.
 */
package com.jalrelia.gaia.hermes.xdoc;

import javax.el.PropertyNotFoundException;

public interface IVariableParser {
    String onPropertyNotFound(String variableName, PropertyNotFoundException e);
}
