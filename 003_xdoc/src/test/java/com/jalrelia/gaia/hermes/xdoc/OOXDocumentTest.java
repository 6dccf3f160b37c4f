package com.jalrelia.gaia.hermes.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word文档生成（${...}变量和var[n]表格行）与合并
 */
public class OOXDocumentTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void generateDocumentFillsVariablesAndRepeatsTableRow() throws Exception {
    XWPFDocument template = new XWPFDocument();
    template.createParagraph().createRun().setText("Hello ${name}!");
    // only the unfilled variables become empty
    template.createParagraph().createRun().setText("Total: ${total} pieces${missing}");
    template.createParagraph().createRun().setText("Both ${name} and ${missing}, not ${absent}.");
    XWPFTable table = template.createTable(2, 2);
    table.getRow(0).getCell(0).setText("Item");
    table.getRow(0).getCell(1).setText("Qty");
    table.getRow(1).getCell(0).setText("${items[n].name}");
    table.getRow(1).getCell(1).setText("${items[n].qty}");
    File templateFile = save(template, "template.docx");

    Map<String, Object> data = new HashMap<String, Object>();
    data.put("name", "World");
    data.put("total", 9);
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    items.add(item("Apple", 3));
    items.add(item("Pear", 5));
    data.put("items", items);
    File target = new File(folder.getRoot(), "result.docx");
    new OOXDocumentGenerator().generateDocument(templateFile.getPath(), target.getPath(), data);

    XWPFDocument result = open(target);
    assertEquals("Hello World!", result.getParagraphs().get(0).getText());
    assertEquals("Total: 9 pieces", result.getParagraphs().get(1).getText());
    assertEquals("Both World and , not .", result.getParagraphs().get(2).getText());
    XWPFTable resultTable = result.getTables().get(0);
    assertEquals(3, resultTable.getNumberOfRows());
    assertEquals("Item", resultTable.getRow(0).getCell(0).getText());
    assertEquals("Apple", resultTable.getRow(1).getCell(0).getText());
    assertEquals("3", resultTable.getRow(1).getCell(1).getText());
    assertEquals("Pear", resultTable.getRow(2).getCell(0).getText());
    assertEquals("5", resultTable.getRow(2).getCell(1).getText());
    assertFalse(new XWPFWordExtractor(result).getText().contains("${"));
  }

  @Test
  public void mergeDOCXFilesJoinsDocuments() throws Exception {
    XWPFDocument first = new XWPFDocument();
    first.createParagraph().createRun().setText("first document");
    XWPFDocument second = new XWPFDocument();
    second.createParagraph().createRun().setText("second document");
    second.createTable(1, 1).getRow(0).getCell(0).setText("second table");
    File merged = new File(folder.getRoot(), "merged.docx");

    OOXDocumentUtil.mergeDOCXFiles(new File[] { save(first, "a.docx"), save(second, "b.docx") }, merged);

    XWPFDocument result = open(merged);
    String text = new XWPFWordExtractor(result).getText();
    assertTrue(text, text.indexOf("first document") >= 0);
    assertTrue(text, text.indexOf("second document") > text.indexOf("first document"));
    assertEquals("second table", result.getTables().get(0).getRow(0).getCell(0).getText());
  }

  private static Map<String, Object> item(String name, int qty) {
    Map<String, Object> item = new HashMap<String, Object>();
    item.put("name", name);
    item.put("qty", qty);
    return item;
  }

  private File save(XWPFDocument document, String name) throws Exception {
    File file = new File(folder.getRoot(), name);
    OutputStream os = new FileOutputStream(file);
    try {
      document.write(os);
    } finally {
      os.close();
      document.close();
    }
    return file;
  }

  private static XWPFDocument open(File file) throws Exception {
    InputStream is = new FileInputStream(file);
    try {
      return new XWPFDocument(is);
    } finally {
      is.close();
    }
  }
}
