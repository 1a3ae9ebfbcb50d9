package com.net.http.client;

public abstract class ResumableDownloadTask extends DownloadTask {

	private boolean resumed;
	private long resumeOffset;
	
	/**
	 * A writable 4096-byte file sends "Range: bytes=4096-"; an empty file sends none.
	 */
	public void addRangeHeader(b.a.a.a.b.c.j request) {
		if(file.exists() && file.canWrite()){
			resumeOffset = file.length(); // resume downloading
		}
		if(resumeOffset > 0){
			resumed = true;
			request.b("Range", "bytes=" + resumeOffset + "-");
		}
	}
	
}
