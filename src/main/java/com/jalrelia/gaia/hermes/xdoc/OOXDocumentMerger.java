/*
 * Merges .docx files with Apache POI. The first source is loaded as the base document. Each later
 * source is opened in turn, and its top-level paragraphs and tables are copied onto the end of the
 * base. The result is then written to the destination. Configuration goes through Builder, and
 * each mergeFiles call re-reads every source from disk.
 */
package com.jalrelia.gaia.hermes.xdoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * 合并新OFFICE (2007) 文档（.docx）：后面文档正文中的段落和表格依次追加到第一个文档的正文后面，
 * 结果写入目标文件（第一个文档的页眉、页脚、样式和页面设置保留）。
 * <p>注意：只复制段落和表格的内容，后面文档中的图片、超链接等关联资源不会被复制。</p>
 */
public class OOXDocumentMerger {
  /** Logger，Apache Log4J, org.apache.log4j.Logger */
  private static final Logger logger = Logger.getLogger(OOXDocumentMerger.class);

  private final List<File> sourceFiles;
  private final File destinationFile;

  /**
   * 构造器
   */
  public static class Builder {
    private List<File> sourceFiles = new ArrayList<File>();
    private File destinationFile;

    /**
     * 添加需要合并的文档（按添加顺序合并）
     * 
     * @param file
     *          .docx文档
     * @return Builder
     */
    public Builder addSourceFile(File file) {
      sourceFiles.add(file);
      return this;
    }

    /**
     * 设置合并后的文件
     * 
     * @param file
     *          目标文件
     * @return Builder
     */
    public Builder setDestinationFile(File file) {
      this.destinationFile = file;
      return this;
    }

    public OOXDocumentMerger build() {
      // Copies the list so a built merger's sources stay fixed even if the builder keeps getting
      // new files.
      return new OOXDocumentMerger(new ArrayList<File>(sourceFiles), destinationFile);
    }
  }

  private OOXDocumentMerger(List<File> sourceFiles, File destinationFile) {
    this.sourceFiles = sourceFiles;
    this.destinationFile = destinationFile;
  }

  /**
   * 合并文档
   * 
   * @throws Exception
   *           没有源文档、没有目标文件或读写失败
   */
  public void mergeFiles() throws Exception {
    // Both checks run before any file is opened, so a misconfigured merger touches no files.
    if (sourceFiles.isEmpty()) {
      throw new Exception("没有需要合并的文档");
    }
    if (null == destinationFile) {
      throw new Exception("没有设置合并后的文件");
    }
    XWPFDocument document = openDocument(sourceFiles.get(0));
    try {
      // Starts at 1 because index 0 is the base. With a single source the loop is skipped and that
      // file is simply rewritten to the destination.
      for (int i = 1; i < sourceFiles.size(); i++) {
        XWPFDocument source = openDocument(sourceFiles.get(i));
        try {
          appendBody(document, source);
        } finally {
          // Each source is closed right after copying, so only the base and one source are open at
          // a time.
          source.close();
        }
        if (logger.isDebugEnabled()) {
          logger.debug("merged " + sourceFiles.get(i));
        }
      }
      // The output is opened only after every source has been read, which is what lets the
      // destination be one of the sources.
      OutputStream os = new FileOutputStream(destinationFile);
      try {
        document.write(os);
      } finally {
        os.close();
      }
    } finally {
      // The base is closed whether the merge and write succeeded or threw.
      document.close();
    }
  }

  // 文档整个读入内存，目标文件可以是源文件之一
  private XWPFDocument openDocument(File file) throws Exception {
    InputStream is = new FileInputStream(file);
    try {
      return new XWPFDocument(is);
    } finally {
      is.close();
    }
  }

  // 把source正文中的段落和表格复制到document正文最后（在正文的节属性之前）
  private void appendBody(XWPFDocument document, XWPFDocument source) {
    for (IBodyElement element : source.getBodyElements()) {
      if (element instanceof XWPFParagraph) {
        XWPFParagraph paragraph = document.createParagraph();
        // set copies the source paragraph's XML into the freshly created paragraph, replacing its
        // empty content.
        paragraph.getCTP().set(((XWPFParagraph) element).getCTP());
      } else if (element instanceof XWPFTable) {
        XWPFTable table = document.createTable();
        // Tables work the same way: the new empty table's XML is overwritten with the source
        // table's.
        table.getCTTbl().set(((XWPFTable) element).getCTTbl());
      } else {
        // Any other element, such as a content control, is skipped with a warning rather than
        // failing the merge.
        logger.warn("忽略不支持的文档元素：" + element.getElementType());
      }
    }
  }
}
