/*
 * Puts images into a Word run at a given size and merges several .docx files into one. Each of the
 * three insert methods maps an extension string to a POI picture type (jpg/jpeg, png, bmp, gif;
 * anything else, null included, becomes JPEG). Each converts width and height from points to EMU
 * and hands the picture to XWPFRun.addPicture. Insert failures are logged and not rethrown, so
 * callers get no signal. Merging goes through OOXDocumentMerger's builder, and its exceptions do
 * propagate.
 */
package com.jalrelia.gaia.hermes.xdoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * 新OFFICE (2007) 文档工具类
 * 
 */
public class OOXDocumentUtil {
  /** Logger，Apache Log4J, org.apache.log4j.Logger */
  private static final Logger logger = Logger.getLogger(OOXDocumentUtil.class);

  /**
   * 替换文档中的图片 （注意：单位为磅)
   * 
   * @param run
   *          XWPFRun
   * @param imageFile
   *          指定的图片
   * @param imageType
   *          指定的图片类型
   * @param height
   *          指定的图片高度
   * @param width
   *          指定的图片宽度
   */
  public static void insertPicture(XWPFRun run, String imageFile, String imageType, int height, int width) {
    // Declared outside the try so the finally block can close the stream this method opened
    // itself.
    FileInputStream is = null;
    try {
      int pictureType;
      if ("jpg".equalsIgnoreCase(imageType) || "jpeg".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      } else if ("png".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_PNG;
      } else if ("bmp".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_BMP;
      } else if ("gif".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_GIF;
      } else {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      }
      is = new FileInputStream(imageFile);

      // Width is passed before height, the reverse of the parameter order; Units.toEMU multiplies
      // points by 12700, so 100 points becomes 1,270,000 EMU.
      run.addPicture(is, pictureType, imageFile, Units.toEMU(width), Units.toEMU(height));
    } catch (Exception ex) {
      // Any failure, such as a missing file or an unreadable image, leaves the run without the
      // picture and only logs it.
      logger.error("替换图片失败", ex);
    } finally {
      if (null != is) {
        try {
          is.close();
        } catch (IOException e) {
          logger.error(e);
        }
      }
    }
  }

  /**
   * 替换文档中的图片 （注意：单位为磅)
   * 
   * @param run
   *          XWPFRun
   * @param imageStream
   *          指定的图片
   * @param imageType
   *          指定的图片类型
   * @param imageName
   *          指定的图片名
   * @param height
   *          指定的图片高度
   * @param width
   *          指定的图片宽度
   */
  public static void insertStream(XWPFRun run, InputStream imageStream, String imageType, String imageName, int height, int width) {
    try {
      int pictureType;
      if ("jpg".equalsIgnoreCase(imageType) || "jpeg".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      } else if ("png".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_PNG;
      } else if ("bmp".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_BMP;
      } else if ("gif".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_GIF;
      } else {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      }
      // Marking with the largest read limit lets the reset below rewind past everything addPicture
      // reads, so the caller can reuse the stream; the caller still owns and closes it.
      if (imageStream.markSupported()) {
        imageStream.mark(Integer.MAX_VALUE);
      }
      run.addPicture(imageStream, pictureType, imageName, Units.toEMU(width), Units.toEMU(height));
      // Streams without mark support are left consumed after the insert.
      if (imageStream.markSupported()) {
        imageStream.reset();
      }
    } catch (Exception ex) {
      logger.error("替换图片失败", ex);
    }
  }

  /**
   * 替换文档中的图片 （注意：单位为磅)
   * 
   * @param run
   *          XWPFRun
   * @param imageStreams
   *          指定的图片
   * @param imageType
   *          指定的图片类型
   * @param height
   *          指定的图片高度
   * @param width
   *          指定的图片宽度
   */
  public static void insertStreams(XWPFRun run, InputStream[] imageStreams, String imageType, int height, int width) {
    try {
      int pictureType;
      if ("jpg".equalsIgnoreCase(imageType) || "jpeg".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      } else if ("png".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_PNG;
      } else if ("bmp".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_BMP;
      } else if ("gif".equalsIgnoreCase(imageType)) {
        pictureType = XWPFDocument.PICTURE_TYPE_GIF;
      } else {
        pictureType = XWPFDocument.PICTURE_TYPE_JPEG;
      }
      // Pictures are appended to the same run in array order; an exception on one skips the
      // remaining streams, while pictures already added stay. A null array or element ends up in
      // the catch below.
      for (InputStream imageStream : imageStreams) {
        if (imageStream.markSupported()) {
          imageStream.mark(Integer.MAX_VALUE);
        }
        // Each picture gets an empty file name.
        run.addPicture(imageStream, pictureType, "", Units.toEMU(width), Units.toEMU(height));
        if (imageStream.markSupported()) {
          imageStream.reset();
        }
      }
    } catch (Exception ex) {
      logger.error("替换图片失败", ex);
    }
  }

  /**
   * 合并文档内容
   */
  public static void mergeDOCXFiles(File[] docxFiles, File destFile) throws Exception {
    // Source files are added in array order, which is the order handed to the merger.
    OOXDocumentMerger.Builder builder = new OOXDocumentMerger.Builder();
    for (File docxFile : docxFiles) {
      builder.addSourceFile(docxFile);
    }
    builder.setDestinationFile(destFile);
    // The merge runs only after the destination is set; build() produces the merger that does the
    // work.
    builder.build().mergeFiles();
  }
}
