/*
 * Tests OOXDocumentGenerator and OOXDocumentUtil on small Word documents built in memory with POI.
 * Each test saves a template into a JUnit temporary folder, where save also closes the document.
 * It then runs the generator or utility on the file path and reopens the output with open to check
 * paragraph and table text. generate combines generating into a new temporary file and reopening
 * it, so one generator can be run several times in a single test.
 */
package com.jalrelia.gaia.hermes.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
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
    // ${name} is filled here, while both ${missing} and ${absent} are expected to disappear from
    // the same paragraph.
    template.createParagraph().createRun().setText("Both ${name} and ${missing}, not ${absent}.");
    XWPFTable table = template.createTable(2, 2);
    table.getRow(0).getCell(0).setText("Item");
    table.getRow(0).getCell(1).setText("Qty");
    // This is the repeated row: ${items[n].x} names field x of the n-th element of items, and one
    // row is expected for each element.
    table.getRow(1).getCell(0).setText("${items[n].name}");
    table.getRow(1).getCell(1).setText("${items[n].qty}");
    File templateFile = save(template, "template.docx");

    Map<String, Object> data = new HashMap<String, Object>();
    data.put("name", "World");
    // An Integer value; the table and text checks expect it to appear as 9.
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
    // The header plus one row for each of the two items gives 3 rows.
    assertEquals(3, resultTable.getNumberOfRows());
    assertEquals("Item", resultTable.getRow(0).getCell(0).getText());
    assertEquals("Apple", resultTable.getRow(1).getCell(0).getText());
    assertEquals("3", resultTable.getRow(1).getCell(1).getText());
    assertEquals("Pear", resultTable.getRow(2).getCell(0).getText());
    assertEquals("5", resultTable.getRow(2).getCell(1).getText());
    // No ${ may remain anywhere in the extracted text, including the table.
    assertFalse(new XWPFWordExtractor(result).getText().contains("${"));
  }

  @Test
  public void generateDocumentDoesNotEvaluateFilledValues() throws Exception {
    XWPFDocument template = new XWPFDocument();
    template.createParagraph().createRun().setText("Hello ${name}!");
    template.createTable(1, 1).getRow(0).getCell(0).setText("${items[n].name}");
    Map<String, Object> data = new HashMap<String, Object>();
    // Inserted values are not scanned again: ${city} must stay literal even though city is present
    // in the data.
    data.put("name", "${city}");
    data.put("city", "Paris");
    data.put("items", new ArrayList<Object>(Arrays.asList(item("${price}", 1))));
    final List<String> notFound = new ArrayList<String>();
    OOXDocumentGenerator generator = new OOXDocumentGenerator();
    // Unfilled variables are kept, so a second scan of ${city} or ${price} would show up either as
    // Paris or as a call to the parser.
    generator.setKeepVariableDefine(true);
    // The parser records every name it is asked about; the list is expected to stay empty, because
    // all template variables are found in data.
    generator.setVariableParser((name, e) -> { notFound.add(name); return name; });

    XWPFDocument result = generate(generator, save(template, "template.docx"), data);
    assertEquals("Hello ${city}!", result.getParagraphs().get(0).getText());
    assertEquals("${price}", result.getTables().get(0).getRow(0).getCell(0).getText());
    assertEquals(new ArrayList<String>(), notFound);
  }

  @Test
  public void generateDocumentFillsLaterRunsAndRemovesOnlyUnlistedVariables() throws Exception {
    XWPFDocument template = new XWPFDocument();
    XWPFParagraph paragraph = template.createParagraph();
    // The unfilled ${missing} in the first run must not stop ${name} in the second run from being
    // filled, which gives ' World'.
    paragraph.createRun().setText("${missing} ");
    paragraph.createRun().setText("${name}");
    template.createParagraph().createRun().setText("${keep} ${drop}.");
    template.createParagraph().createRun().setText("${drop} ${keep}.");
    OOXDocumentGenerator generator = new OOXDocumentGenerator();
    // ${keep} is listed, so it stays when unfilled, in either position in the paragraph, while the
    // unlisted ${drop} is removed.
    generator.appendKeyVariableNames(Arrays.asList("${keep}"));

    // item supplies the whole data map here, with name=World and qty=1.
    XWPFDocument result = generate(generator, save(template, "template.docx"), item("World", 1));
    assertEquals(" World", result.getParagraphs().get(0).getText());
    assertEquals("${keep} .", result.getParagraphs().get(1).getText());
    assertEquals(" ${keep}.", result.getParagraphs().get(2).getText());
  }

  @Test
  public void generateDocumentUsesOnlyThisCallsDataAndExpandsNullElements() throws Exception {
    XWPFDocument template = new XWPFDocument();
    template.createParagraph().createRun().setText("Hello ${name}!");
    // expand joins the name of each element with ', '; the null element in the middle is expected
    // to give an empty part, so the result is 'Ann, , Bob'.
    template.createParagraph().createRun().setText("Names: ${expand(people,'this.name',', ')}");
    File templateFile = save(template, "template.docx");
    OOXDocumentGenerator generator = new OOXDocumentGenerator();
    Map<String, Object> data = item("World", 1);
    data.put("people", new ArrayList<Object>(Arrays.asList(item("Ann", 1), null, item("Bob", 2))));

    assertEquals("Names: Ann, , Bob", generate(generator, templateFile, data).getParagraphs().get(1).getText());
    // The second call on the same generator has empty data and must not reuse World from the first
    // call.
    assertEquals("Hello !", generate(generator, templateFile, new HashMap<String, Object>()).getParagraphs().get(0).getText());
  }

  @Test
  public void generateDocumentKeepsChineseVariablesAndBreaksOnlyBetweenLines() throws Exception {
    XWPFDocument template = new XWPFDocument();
    // The chinese style marks variables with 【】; because definitions are kept, 【missing】 stays as
    // written.
    template.createParagraph().createRun().setText("你好【name】，【missing】。");
    OOXDocumentGenerator generator = new OOXDocumentGenerator(OOXDocumentGenerator.VariableDefineStyle.chinese);
    generator.setKeepVariableDefine(true);
    assertEquals("你好World，【missing】。", generate(generator, save(template, "chinese.docx"), item("World", 1)).getParagraphs().get(0).getText());

    template = new XWPFDocument();
    template.createParagraph().createRun().setText("Hello ${name}!");
    generator = new OOXDocumentGenerator();
    // The only line break expected is the one inside the value, between a and b, with none added
    // before or after it.
    generator.setReplaceNewLine(true);
    assertEquals("Hello a\nb!", generate(generator, save(template, "lines.docx"), item("a\nb", 1)).getParagraphs().get(0).getText());
  }

  @Test
  public void insertStreamsInsertsEveryImageLargerThanTheBuffer() throws Exception {
    // 20000 bytes is more than the default 8192-byte buffer of BufferedInputStream, so an image
    // cannot be served from the buffer alone.
    byte[] image = new byte[20000];
    InputStream[] streams = { new BufferedInputStream(new ByteArrayInputStream(image)), new BufferedInputStream(new ByteArrayInputStream(image)) };
    XWPFDocument document = new XWPFDocument();
    XWPFRun run = document.createParagraph().createRun();

    // Both images must be embedded, and afterwards each stream must again report all 20000 bytes,
    // so insertStreams is expected to return each stream to its start.
    OOXDocumentUtil.insertStreams(run, streams, "png", 10, 10);
    assertEquals(2, run.getEmbeddedPictures().size());
    assertEquals(image.length, streams[0].available());
    assertEquals(image.length, streams[1].available());
  }

  @Test
  public void mergeDOCXFilesJoinsDocuments() throws Exception {
    XWPFDocument first = new XWPFDocument();
    first.createParagraph().createRun().setText("first document");
    XWPFDocument second = new XWPFDocument();
    second.createParagraph().createRun().setText("second document");
    second.createTable(1, 1).getRow(0).getCell(0).setText("second table");
    File merged = new File(folder.getRoot(), "merged.docx");

    // Merging a.docx and then b.docx must keep both texts in that order and carry over the second
    // document's table.
    OOXDocumentUtil.mergeDOCXFiles(new File[] { save(first, "a.docx"), save(second, "b.docx") }, merged);

    XWPFDocument result = open(merged);
    String text = new XWPFWordExtractor(result).getText();
    assertTrue(text, text.indexOf("first document") >= 0);
    assertTrue(text, text.indexOf("second document") > text.indexOf("first document"));
    assertEquals("second table", result.getTables().get(0).getRow(0).getCell(0).getText());
  }

  /**
   * Builds a name/qty map, used both as a table element and as a whole data map.
   */
  private static Map<String, Object> item(String name, int qty) {
    Map<String, Object> item = new HashMap<String, Object>();
    item.put("name", name);
    item.put("qty", qty);
    return item;
  }

  private XWPFDocument generate(OOXDocumentGenerator generator, File template, Map<String, Object> data) throws Exception {
    // newFile creates a new empty file on each call, so repeated generation never overwrites an
    // earlier result.
    File target = folder.newFile();
    generator.generateDocument(template.getPath(), target.getPath(), data);
    return open(target);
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
      // The constructor reads the whole package, so the document stays usable after the stream is
      // closed.
      return new XWPFDocument(is);
    } finally {
      is.close();
    }
  }
}
