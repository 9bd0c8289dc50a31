/*
 * Fetches the list of modules changed since a given day from the updates service in the
 * background. It then starts one ImageDownloadTask per module and reports to the DownloadListener
 * once all of them have called back. mListModules holds the modules still pending; each image
 * callback removes its module, and the last one triggers onCompleate with mIsDownloadOk, which any
 * single error turns false. getTimeLastUpdate returns the request start time after a successful
 * fetch, otherwise the value passed in.
 */
package com.lantero.abacus.data_loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.lantero.abacus.utilities.HTTPUtil;
import com.lantero.abacus.utilities.Settings;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GetUpdatesTask extends AsyncTask<Void, Void, List<Module>> implements ImageDownloadTask.ImageDownloadListener{
	
    /**
     * Set only in onPostExecute. The image callbacks shrink it, so it is the count of downloads
     * still outstanding.
     */
    public List<Module> mListModules;
    
	private Context mContext; 
	private long mTimeLastUpdate;
	private DownloadListener mDownloadListener;
	private boolean mIsDownloadOk = true;
	
	public GetUpdatesTask(Context context, DownloadListener downloadListener, final long timeLastUpdate){
		mContext = context;
		mDownloadListener = downloadListener;
		mTimeLastUpdate = timeLastUpdate;
	}

	@Override
	protected List<Module> doInBackground(Void... arg0) {
		List<Module> listModules = null;
		// If cancelled before work starts, onCancel is called here, on the background thread, and
		// null is returned.
		if(isCancelled() && mDownloadListener != null){
			mDownloadListener.onCancel();
		}else{
			SharedPreferences preferences = mContext.getSharedPreferences("appsvision_preferences", Context.MODE_PRIVATE);
			String majDate = preferences.getString("dateMaj", "");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");  
			// If the stored date is missing or unparsable, this stays at the epoch, so any server
			// time replaces the empty stored string.
			Date lastUpdateMaj = new Date(0);
			Calendar lastUpdateSentFromServer = Calendar.getInstance();
			lastUpdateSentFromServer.setTimeInMillis(mTimeLastUpdate);
			try {  
				lastUpdateMaj = formatter.parse(majDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}  			
			// The stored day parses to its midnight. A timestamp later that same day still counts
			// as after and yields the same day string, while a stored day later than the timestamp
			// is sent unchanged.
			if(lastUpdateSentFromServer.getTime().after(lastUpdateMaj)){
				majDate = DateFormat.format("yyyy/MM/dd", mTimeLastUpdate).toString();
			}
			try {
				HashMap<String,String> params = new HashMap<>();			
				params.put("ApplicationID", Settings.getInstance().getAppsvisionAppId());
				params.put("MajDate", majDate);
				StringBuilder queryBuilder = new StringBuilder();
				queryBuilder.append("?");
				Iterator<HashMap.Entry<String, String>> iterator = params.entrySet().iterator();		
				while (iterator.hasNext()) {
					HashMap.Entry<String, String> param = iterator.next();
					// no separator before the first parameter, right after "?"
					if (queryBuilder.length() > 1) {
						queryBuilder.append("&");
					}
					queryBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
				// Captured before the request and stored only after parsing succeeds, so a failed
				// call keeps the old timestamp.
				long currentTimeMillis = System.currentTimeMillis();
				// Parameters travel only in the query string, and no body map is passed.
				String jsonResponse = HTTPUtil.postData((HashMap) null, HTTPUtil.IMAGES_UPDATES_LINK + queryBuilder.toString());
				listModules = Module.parseJson(jsonResponse);				
				mTimeLastUpdate = currentTimeMillis;
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		return listModules;
	}
	
	@Override
	protected void onPostExecute(List<Module> result) {		
		super.onPostExecute(result);
		mListModules = result;
		// A null list (request failure or cancellation) or an empty one is reported as complete
		// with true, and no downloads start.
		if(mListModules != null && !mListModules.isEmpty()){
			for(Module module : mListModules){
				new ImageDownloadTask(mContext, module, this).execute();
			}
		}else{
			if(mDownloadListener != null){
				mDownloadListener.onCompleate(true);
			}			
		}
	}

	/**
	 * Module has no equals override, so remove matches the exact instance handed to each
	 * ImageDownloadTask. synchronized keeps the remove and the size check together.
	 */
	@Override
	public synchronized void onCompleate(Module module) {
		mListModules.remove(module);
		if(mListModules.size() == 0 && mDownloadListener != null){
			mDownloadListener.onCompleate(mIsDownloadOk);
		}
	}

	@Override
	public synchronized void onError(Module module) {
		mListModules.remove(module);
		// One failure marks the whole run as failed, but the listener is still called only after
		// the remaining downloads report.
		mIsDownloadOk = false;
		if(mListModules.size() == 0 && mDownloadListener != null){
			mDownloadListener.onCompleate(mIsDownloadOk);
		}		
	}
	
	public long getTimeLastUpdate(){
		return mTimeLastUpdate;
	}
}
