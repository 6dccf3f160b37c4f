/*
 * Callback that receives a POI Word document to inspect or change.
 */
package com.jalrelia.gaia.hermes.xdoc;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public interface IDocumentProcessHandler {
    void processDocument(XWPFDocument doc) throws Exception;
}
