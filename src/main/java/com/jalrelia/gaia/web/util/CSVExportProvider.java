/*
 * Builds a CSV export of rows in memory. The header line holds the quoted caption of each visible
 * property, and each following line holds one row map, with values read by lowercased property
 * name. The text is encoded as GBK into a byte buffer, which is handed to the ExportResult. An
 * optional progress listener, set through setListener, is told before each data row is written.
 * Exceptions are caught and reported through the result's success flag and message rather than
 * thrown.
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
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.log4j.Logger;

public class CSVExportProvider implements IExportProvider, IExportProgress{
	private final Logger logger = Logger.getLogger(CSVExportProvider.class);
	private IProgressListener listener;
	
	@Override
	public ExportResult doExport(SysObjectsEntity soe, List<?> rows) {
		// Registers a yyyy-MM-dd converter for Date globally in BeanUtils' ConvertUtils on every
		// call; the writing below formats dates itself through DateUtil.
		DateConverter dateConverter = new DateConverter( );  
		dateConverter.setPattern("yyyy-MM-dd"); 
		ConvertUtils.register(dateConverter, Date.class);
		
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);
		// Starts as failed, and only the end of the try block marks it successful, so any
		// exception leaves success false.
		ExportResult result = new ExportResult(false, null);
		try {
			OutputStreamWriter osw = new OutputStreamWriter(buf, "GBK");
			boolean appended = false;
			//输出对象属性
			for (SysObjectPropsEntity sope : soe.getProperties()) {
				if (sope.isVisible()) {
					if(appended) {
						osw.write(",");
					}
					// Wraps the caption in double quotes and doubles any inner quotes, e.g. Size
					// "L" becomes "Size ""L""". A null caption is written as the text null because
					// of String.valueOf.
					osw.write(String.format("\"%s\"", String.valueOf(sope.getCaption()).replace("\"", "\"\"")));
					appended = true;
				}
			}
			osw.write("\n");
			
			//输出数据内容
			long total = rows.size()+1;
			long step = 0;
			for(Map row: (List<Map>)rows) {
				
				reportProgress(step++, total);
				appended = false;
				for(SysObjectPropsEntity sope: soe.getProperties()) {
					if(sope.isVisible()) {
						if(appended) {
							osw.write(",");
						}
						appended = true;
						String value = null;
						// Even for lookup properties, the presence check uses the property's own
						// column, so a lookup display value is written only when the underlying
						// column is non-null.
						if(row.get(sope.getPropName().toLowerCase()) != null) {
							if(sope.isLookup()) {
								value = row.get(sope.getLookupFieldName().toLowerCase()) != null ? row.get(sope.getLookupFieldName().toLowerCase()).toString(): null;
							}
							else if("DATE".equals(sope.getDataType())){
								// The cast expects DATE and DATETIME columns to hold
								// java.util.Date; any other type throws ClassCastException, which
								// ends the whole export in the catch block.
								Date date = (Date) row.get(sope.getPropName().toLowerCase());
								value = DateUtil.formatAsShortDate(date);
							}
							else if("DATETIME".equals(sope.getDataType())){
								Date date = (Date) row.get(sope.getPropName().toLowerCase());
								value = DateUtil.formatAsLongDateTime(date);
							}
							else {
								value = row.get(sope.getPropName().toLowerCase()) != null? row.get(sope.getPropName().toLowerCase()).toString(): null;
							}
						}
						// A null value writes an empty, unquoted field, so each line keeps the
						// same number of columns as the header.
						osw.write((value!=null ? "\""+ value.replace("\"", "\"\"") +"\"":""));
					}
				}
				osw.write("\n");
			}
			// Closing the writer flushes the buffered GBK bytes into buf, so this must happen
			// before buf is set as the result's stream.
			osw.close();
			result.setSuccess(true);
			result.setMessage("");
			result.setFileType(".csv");
			result.addParams("attachment.name", "export.csv");
			result.setStream(buf);
			logger.info("导出完成");
		}
		catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
			logger.error("导出失败", ex);
		}
		finally {
			// Closing a ByteArrayOutputStream has no effect, so the buffer already handed to the
			// result stays readable.
			if(buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					logger.error("流关闭时发生异常", e);
				}
			}
		}
		return result;
	}
	
	private void reportProgress(long step, long total) {
		if(this.listener !=null) {
			listener.updateProcess(step, total);
		}
	}

	@Override
	public String getFileExtension() {
		return "csv";
	}

	@Override
	public void setListener(IProgressListener listener) {
		this.listener = listener;
	}
}
