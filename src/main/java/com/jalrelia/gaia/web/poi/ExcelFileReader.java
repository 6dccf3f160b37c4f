/*
 * Reads the first sheet of an xls or xlsx stream into a list of rows, each a map from header text
 * to cell value, with nearly all values turned into strings. The public methods pick the format
 * and a start row, defaulting to 0, then call readFromStream. Row 0 always supplies the column
 * names and the column count, whatever the start row. Rows with no non-empty value are dropped,
 * and the workbook is closed whether reading succeeds or fails.
 */
package com.jalrelia.gaia.web.poi;

import com.jalrelia.util.StringUtil;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * poi excel file reader
 */
public final class ExcelFileReader{

    protected final static Logger logger = Logger.getLogger(ExcelFileReader.class);

    /**
     * InputStream读取Excel2007数据
     * @param inputStream   文件流/输入流
     * @param startRowIndex 从某行开始
     */
    public static List<Map<String, Object> > readExcel2007Stream(InputStream inputStream, int startRowIndex) throws Exception {
        return readFromStream(inputStream, "xlsx", startRowIndex);
    }

    /**
     * InputStream读取Excel2007数据
     * @param inputStream   文件流/输入流
     */
    public static List<Map<String, Object> > readExcel2007Stream(InputStream inputStream) throws Exception {
        // With start row 0 the header row is visited but adds no data, so the result begins with
        // row 1.
        return readFromStream(inputStream, "xlsx", 0);
    }

    /**
     * InputStream读取Excel2003数据
     * @param inputStream   文件流/输入流
     * @param startRowIndex 从某行开始
     */
    public static List<Map<String, Object> > readExcel2003Stream(InputStream inputStream, int startRowIndex) throws Exception {
        return readFromStream(inputStream, "xls", startRowIndex);
    }

    /**
     * InputStream读取Excel2003数据
     * @param inputStream   文件流/输入流
     */
    public static List<Map<String, Object> > readExcel2003Stream(InputStream inputStream) throws Exception {
        return readFromStream(inputStream, "xls", 0);
    }

    /**
     * InputStream读取Excel数据
     * @param inputStream 文件流/输入流
     * @param fileType 文件类型可以为xlsx或者xls
     * @param startRowIndex 从某行开始
     * */
    private static List<Map<String, Object> > readFromStream(InputStream inputStream, String fileType, int startRowIndex) throws Exception {
        List<Map<String, Object> > dataLst = new ArrayList<Map<String, Object> >();
        Workbook workbook = null;
        try {
            // The format comes only from the fileType suffix; any other value throws before the
            // stream is read.
            if (fileType.toLowerCase().endsWith("xlsx")) {
                workbook = new XSSFWorkbook(inputStream);
            } else if (fileType.toLowerCase().endsWith("xls")) {
                workbook = new HSSFWorkbook(inputStream);
            } else {
                throw new Exception("无效的Excel文件");
            }

            // Only the first sheet is read; any others are ignored.
            Sheet sheet = workbook.getSheetAt(0); // 有多张工作表,取第一张
            //判断该文件中无数据
            if (null == sheet) {
                throw new Exception("该文件中无内容");
            }
            // 循环行Row
            for (int i = startRowIndex; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    Map<String, Object> map = new LinkedHashMap<String, Object>(); // LinkedHashMap确保数据的顺序
                    // 循环列Cell
                    for (int j = 0; j < sheet.getRow(0).getLastCellNum(); j++) {
                        Cell cell = row.getCell(j);
                        Object cellValue = null;
                        // A missing data cell or header cell adds no key, so a row's map can lack
                        // some columns instead of holding an empty value.
                        if (null != cell && null != sheet.getRow(0).getCell(j)) {
                            String colName = sheet.getRow(0).getCell(j).toString();
                            // 以下是判断数据的类型（公式按其计算结果的类型）
                            switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
                                case NUMERIC: // 数字
                                    if (DateUtil.isCellDateFormatted(cell)) {
                                        // 如果是date类型则 ，获取该cell的date值
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // Date-formatted numbers become text such as "2020-01-31
                                        // 08:00:00", converted in the JVM's default time zone.
                                        cellValue = sdf.format(DateUtil.getJavaDate(cell.getNumericCellValue()));
                                    } else { // 纯数字
                                        String str = null;
                                        double doubleValue = cell.getNumericCellValue();
                                        // No positive double is smaller than Double.MIN_VALUE, so
                                        // only exactly whole values take the integer path: 3.0
                                        // becomes "3". Otherwise at most two decimals remain and
                                        // grouping size 0 suppresses group separators, so
                                        // 12345.678 becomes "12345.68". The decimal sign follows
                                        // the default locale.
                                        if(Math.abs(doubleValue-((int) doubleValue))< Double.MIN_VALUE){
                                            str = Integer.toString((int)doubleValue);
                                        }else{
                                            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                                            df.setMaximumFractionDigits(2);
                                            df.setGroupingSize(0);
                                            str = df.format(doubleValue);
                                        }
                                        cellValue = ("" + str);
                                    }
                                    break;
                                case STRING: // 字符串
                                    cellValue = (cell.getStringCellValue() + "");
                                    break;
                                case BOOLEAN: // Boolean
                                    cellValue = (cell.getBooleanCellValue() + "");
                                    break;
                                case FORMULA: // 公式
                                    cellValue = (cell.getCellFormula() + "");
                                    break;
                                case BLANK: // 空值
                                    cellValue = ("");
                                    break;
                                case ERROR: // 故障
                                    cellValue = ("非法字符");
                                    break;
                                default:
                                    cellValue = ("未知类型");
                                    break;
                            }
                            // The header row only supplies names and never adds data.
                            if (i != 0) { //第0行是列名，不需要读入到数据中
                                // Columns with an empty header are skipped. A repeated header name
                                // throws and ends the whole read, with no partial result.
                                if(!StringUtil.isNullOrEmpty(colName)) {
                                    if(map.containsKey(colName)) {
                                        throw new Exception("有重复的列,请检查");
                                    } else {
                                        map.put(colName, cellValue);
                                    }
                                }
                            }
                        }
                    }
                    // Rows whose values are all null or empty are not added.
                    if (map.size()>0 && !mapIsNullOrEmpty(map)) {
                        dataLst.add(map);
                        logger.debug(String.format("dealing row : %s 行",  i));
                    }
                }
            }
        } catch (OfficeXmlFileException e) {
            throw e;
        } catch ( Exception ex) {
            logger.error(ex);
            throw ex;
        } finally {
            // Closing happens in finally, so the workbook is closed on both the success and the
            // failure path.
            if (workbook != null) {
                workbook.close();
            }
        }
        return dataLst;
    }

    /**
     * Returns true for a null or empty map, or when every value is null or judged empty by
     * StringUtil.isNullOrEmpty.
     */
    private static boolean mapIsNullOrEmpty(Map map) {
        if(map == null || map.size() <=0) {
            return true;
        } else {
            boolean allEmpty = true;
            for(Object value : map.values()) {
                if(value != null && !StringUtil.isNullOrEmpty(value.toString())) {
                    allEmpty = false;
                }
            }
            return allEmpty;
        }
    }
}
