/*
 * Exports a system object's query results as an in-memory xlsx workbook. export converts the
 * request parameters, runs the query through SystemObjectService with no row bounds set on the
 * builder, writes a header row of visible property captions with outputColumns, then one row per
 * result with outputData, and returns the bytes under the file name given to setFileName. Both
 * helpers skip invisible properties and walk the properties in the same order, so header and data
 * cells line up column by column.
 */
package com.jalrelia.gaia.web.dataview;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.helper.SysObjectsHelper;
import com.jalrelia.gaia.biz.sos.SystemObjectService;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.servlet.ExportResult;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.util.date.DateUtil;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ExcelDataViewExport implements IDataViewExport {

	/**
	 * Copied into the ExportResult by export; stays null unless setFileName was called first.
	 */
	private String fileName;

	@SuppressWarnings("unchecked")
	@Override
	public ExportResult export(String objectCode, HttpServletRequest request) throws Exception {
		Map<String, Object> params = RequestUtil.requestParameterToMap(request, true);

		DictionaryManager dictionaryManager = WebApplicationContextUtils.getRequiredWebApplicationContext(
				request.getServletContext()).getBean(DictionaryManager.class);

		ExportResult result = new ExportResult(true, null);

		SystemObjectServiceBuilder builder = new SystemObjectServiceBuilder();
		builder.setViewName(objectCode).setDictionaryManager(dictionaryManager)
				.setParameters(params);

		SystemObjectService<CaseInsensitiveMap> sos = new SystemObjectService<CaseInsensitiveMap>(
				CaseInsensitiveMap.class, builder);
		SysObjectsEntity soe = SysObjectsHelper.getSysObject(objectCode);

		// Declared outside the try so the finally block can close the workbook even when the query
		// or the writing fails.
		XSSFWorkbook book = null;
		try {
			book = new XSSFWorkbook();
			// 创建Sheet
			XSSFSheet sheet = book.createSheet();
			// 创建表头
			int rowIndex = 0;
			// Row 0 is the header; data rows start at 1 because rowIndex is incremented before
			// each createRow.
			XSSFRow row = sheet.createRow(rowIndex);
			// 输出列
			outputColumns(row, soe);

			// 输出数据
			for (CaseInsensitiveMap map : sos.querySystemViewByCodeName()) {
				rowIndex++;
				row = sheet.createRow(rowIndex);
				this.outputData(row, soe, map);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			book.write(bos);

			result.setFileName(fileName);
			result.setFileType("xlsx");
			result.setMime("application/vnd.ms-excel");
			result.setStream(bos);

			return result;

		} finally {
			if (book != null) {
				book.close();
			}
		}

	}

	private void outputColumns(XSSFRow row, SysObjectsEntity soe) {
		int columnIndex = 0;
		XSSFCell cell;

		for (SysObjectPropsEntity prop : soe.getProperties()) {
			if (!prop.isVisible()) {
				continue;
			}
			cell = row.createCell(columnIndex);
			cell.setCellValue(prop.getCaption());
			columnIndex++;
		}
	}

	private void outputData(XSSFRow row, SysObjectsEntity soe, CaseInsensitiveMap map) {
		int columnIndex = 0;
		XSSFCell cell;
		String value = "";
		String fieldName;

		for (SysObjectPropsEntity prop : soe.getProperties()) {
			if (!prop.isVisible()) {
				continue;
			}
			// Reset for each property, so a missing or null value yields an empty cell rather than
			// the previous column's text.
			value = "";
			/*
			 * 所有的lookup字段，输出翻译后内容
			 */
			fieldName = prop.getPropName().toLowerCase();
			// Keys are lower-cased before reading the map; for lookup properties the lookup
			// field's column is read instead of the property's own.
			if (prop.isLookup()) {
				fieldName = prop.getLookupFieldName().toLowerCase();
			}

			if (map.containsKey(fieldName) && map.get(fieldName) != null) {
				// Dates go through DateUtil's long date-time format, and every other value through
				// toString, so every cell holds text.
				if (map.get(fieldName) instanceof Date) {
					value = DateUtil.formatAsLongDateTime((Date) map.get(fieldName));
				} else {
					value = map.get(fieldName).toString();
				}
			}
			cell = row.createCell(columnIndex);
			cell.setCellValue(value);
			columnIndex++;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
