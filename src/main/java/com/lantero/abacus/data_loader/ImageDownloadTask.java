/*
 * Downloads one module's image into a temporary file, then on the main thread copies it to
 * backgroundImages/<type>.png. After the copy it records the module's update time under its type
 * label in preferences. A stored time equal to the module's dateUpdate skips the download
 * entirely. The listener gets onCompleate for a saved or skipped image and onError for a failed
 * download or copy, and afterwards the temporary file is deleted if one was created.
 */
package com.lantero.abacus.data_loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Void, Void, DownloadStatus>{

	private Context mContext;
	private Module mModule;
	private ImageDownloadListener mDownloadListener;	
	private File tempFile;	
	private File mFileToUpdate;
	private File newFolder;
	
	public interface ImageDownloadListener{
		public void onError(Module module);
		public void onCompleate(Module module);
	}
	
	public ImageDownloadTask(Context context, Module module, ImageDownloadListener downloadListener){
		this.mContext = context;
		this.mDownloadListener = downloadListener;
		this.mModule = module;			
		// Created in the constructor on the caller's thread, so the folder exists before any copy.
		newFolder = new File(mContext.getFilesDir() + "/backgroundImages");
		if (!newFolder.exists()) {
			newFolder.mkdir(); 
		}
		try {
			// The temp file sits directly in the files directory with the type's file name as
			// prefix. If creation fails, tempFile stays null.
			tempFile = File.createTempFile(mModule.getType().getFileName(), null, mContext.getFilesDir());
		} catch (IOException e) {}
	}
	
	@Override
	protected DownloadStatus doInBackground(Void... arg0) {
		DownloadStatus status = DownloadStatus.COMPLETE_ERROR;
		SharedPreferences preferences = mContext.getSharedPreferences("appsvision_preferences", Context.MODE_PRIVATE);
		// copy writes this long only after a successful copy, so it holds the dateUpdate of the
		// image currently on disk.
		long moduleBkUpdate = preferences.getLong(mModule.getType().getLabel(), 0);
		if(moduleBkUpdate == mModule.getDateUpdate()){
			status = DownloadStatus.COMPETE_SKIP;
		}else{
			try{		    	   	
				URL url = new URL(mModule.getFilePath());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				saveImage(mContext, input);
				status = DownloadStatus.COMPLETE_OK;
			} catch (Exception e) {
				e.printStackTrace();
			}   	   
		}			
		return status; 
	}
	
	@Override
	protected void onPostExecute(DownloadStatus status) {
		super.onPostExecute(status);
		if(this.mDownloadListener != null){
			if(status == DownloadStatus.COMPLETE_OK){
				try {
					mFileToUpdate = new File(newFolder.getAbsolutePath(), mModule.getType().getFileName());
					if(mFileToUpdate.exists()){
						// The old image is removed first. If the copy then fails, the stored time
						// is not updated, so the next run downloads the image again.
						mFileToUpdate.getCanonicalFile().delete(); 
					}	
					if(tempFile.exists()){
						copy(tempFile, mFileToUpdate);	
					}					
					mDownloadListener.onCompleate(this.mModule);
				} catch (IOException e) {				
					mDownloadListener.onError(this.mModule);
				}
			}else if(status == DownloadStatus.COMPETE_SKIP){
				mDownloadListener.onCompleate(this.mModule);
			}else{
				mDownloadListener.onError(this.mModule);
			}			
		}		
		if(tempFile != null){
			tempFile.delete();
		}
	}
	
	/**
	 * Streams the response into the temp file, replacing any earlier content. A null context or
	 * stream does nothing. A failure is thrown on, so the download is reported as an error.
	 */
	public void saveImage(Context context, InputStream is) throws IOException {		
	    if ( context == null || is == null )    
	        return;	    	   
	    OutputStream bos = null;  
	    try { 
	    	if(tempFile.exists()){
	    		tempFile.getCanonicalFile().delete(); 
	    	}
	        bos = new FileOutputStream(tempFile);
	        /* Pipe the stream to the file */
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while((bytesRead = is.read(buf)) != -1) {            
	             bos.write(buf, 0, bytesRead);
	        }    
	        bos.flush();
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Rethrown so doInBackground leaves the status at COMPLETE_ERROR.
	        throw e;
	    }finally{	    	
	        try {
				if (bos != null) {
					bos.close();
				}
				// The connection's input stream is closed here as well, so the caller must not
				// read from it afterwards.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	        
	    }	   
	}
		
	/**
	 * Copies src to dst, and only once all bytes are written stores the module's dateUpdate under
	 * its label. Try-with-resources closes both streams even on failure.
	 */
	public void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);	    
	    OutputStream out = new FileOutputStream(dst)) {
	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    out.flush();
	    SharedPreferences preferences = mContext.getSharedPreferences("appsvision_preferences", Context.MODE_PRIVATE);
	    preferences.edit().putLong(mModule.getType().getLabel(), mModule.getDateUpdate()).commit();
	    }
	}

}
