/*
 * Builds an .xlsx workbook in memory with a single sheet. Row 0 holds the captions of visible
 * properties, and each later row holds one case-insensitive row map, with every cell written as
 * text in the same visible-property order. The bytes go into the ExportResult under a file name
 * built from the object name. An optional listener hears progress per row. Errors set success
 * false and carry the message, and the workbook is closed in every case.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.web.export.IExportProgress;
import com.jalrelia.gaia.web.export.IExportProvider;
import com.jalrelia.gaia.web.servlet.ExportResult;
import com.jalrelia.util.date.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExportProvider implements IExportProgress, IExportProvider{
	private IProgressListener listener;
	
	@Override
	public ExportResult doExport(SysObjectsEntity soe, List<?> rows) {
		// Starts as success, and only the catch block turns it to false.
		ExportResult result = new ExportResult(true, null);
		XSSFWorkbook book = null;
		try { 
			book = new XSSFWorkbook();
			XSSFSheet sheet = book.createSheet();
			int rowIndex = 0;
			XSSFRow row = sheet.createRow(rowIndex);
			outputColumns(row, soe);
			// step starts at 1 and total is the row count plus one, so with 3 rows the listener
			// sees 1/4, 2/4, then 3/4; the header row is not reported.
			int step = 1;
			// The cast requires each row to be a CaseInsensitiveMap; any other map type throws
			// ClassCastException into the catch block.
			for(CaseInsensitiveMap map: (List<CaseInsensitiveMap>)rows) {
				
				reportProgress(step++, rows.size()+1);
				
				// The pre-increment places the first data row at index 1, directly below the
				// header.
				row = sheet.createRow(++rowIndex);
				outputData(row, soe, map);
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			book.write(bos);

			result.setFileName(soe.getObjectName() + "-导出表.xlsx");
			result.addParams("attachment.name", result.getFileName());
			result.setFileType("xlsx");
			result.setMime("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			result.setStream(bos);
		}
		catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		finally {
			if(book != null) {
				try {
					book.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return result;
	}
	
	private void outputColumns(XSSFRow row, SysObjectsEntity soe) {
		int columnIndex = 0;
		for(SysObjectPropsEntity prop : soe.getProperties()) {
			// Hidden properties are skipped without advancing columnIndex, so columns stay
			// contiguous and line up with outputData, which skips the same properties.
			if(!prop.isVisible())
				continue;
			XSSFCell cell = row.createCell(columnIndex);
			cell.setCellValue(prop.getCaption());
			columnIndex ++;
		}
	}
	private void outputData(XSSFRow row, SysObjectsEntity soe, CaseInsensitiveMap map) {
		int columnIndex = 0;
		for(SysObjectPropsEntity prop : soe.getProperties()) {
			if(!prop.isVisible())
				continue;
			// A missing or null value leaves an empty-string cell.
			String value = "";
			String fieldName = prop.getPropName().toLowerCase();
			// Lookup properties show the lookup field's value instead of the code column.
			if(prop.isLookup()) {
				fieldName = prop.getLookupFieldName().toLowerCase();
			}
			if(map.containsKey(fieldName) && map.get(fieldName) != null) {
				// Every Date, including date-only columns, is written in the long date-time form;
				// because all cells are strings, numbers appear as text in the sheet.
				if(map.get(fieldName) instanceof Date) {
					value = DateUtil.formatAsLongDateTime((Date)map.get(fieldName));
				}
				else {
					value = map.get(fieldName).toString();
				}
			}
			XSSFCell cell = row.createCell(columnIndex);
			cell.setCellValue(value);
			columnIndex ++;
		}
	}
	@Override
	public String getFileExtension() {
		return "xlsx";
	}
	
	private void reportProgress(long step, long total) {
		if(this.listener !=null) {
			listener.updateProcess(step, total);
		}
	}

	@Override
	public void setListener(IProgressListener listener) {
		this.listener = listener;
	}

}
