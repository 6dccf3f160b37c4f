/*
 * Contract for registering a listener that receives progress as current and total counts.
 */
package com.jalrelia.gaia.web.export;

public interface IExportProgress {
	
	public void setListener(IProgressListener listener);
	
	public static interface IProgressListener{
		public void updateProcess(long current, long total);
	}

}
