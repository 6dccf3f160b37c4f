/*
 * Receives errors with their exception, and warnings, each keyed by category and tag.
 */
package com.jalrelia.gaia.hermes.xdoc;

public interface IGenerationLogger {
    void error(String category, String tag, Exception e);
    void warning(String category, String tag);
}
