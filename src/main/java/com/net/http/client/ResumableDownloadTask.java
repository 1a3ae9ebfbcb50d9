/*
 * A file download handler that can continue a partial file. addRangeHeader asks the server only
 * for bytes after the current file length.
 */
package com.net.http.client;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

public abstract class ResumableDownloadTask extends FileAsyncHttpResponseHandler {

	private boolean resumed;
	private long resumeOffset;
	
	public ResumableDownloadTask(File file) {
		super(file);
	}
	
	public void addRangeHeader(cz.msebera.android.httpclient.client.methods.HttpUriRequest request) {
		if(file.exists() && file.canWrite()){
			resumeOffset = file.length(); // resume downloading
		}
		// A missing, unwritable or empty file leaves resumeOffset at 0, so no header is sent; a
		// 1024-byte file sends "bytes=1024-".
		if(resumeOffset > 0){
			resumed = true;
			request.setHeader("Range", "bytes=" + resumeOffset + "-");
		}
	}
	
}
