/*
 * Describes one downloadable module image: its type, its update time in milliseconds and its
 * source URL. parseJson builds these from the updates service's JSON array.
 */
package com.lantero.abacus.data_loader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module {
	
	private ModuleType type;	
	private long dateUpdate;
	private String filePath;
	
	public Module(int typeAsInt, long dateUpdate, String filePath) {
		super();
		// getByCode returns null for an unknown code, so type may be null.
		this.type = ModuleType.getByCode(typeAsInt);
		this.dateUpdate = dateUpdate;
		this.filePath = filePath;
	}
	public ModuleType getType() {
		return type;
	}

	public long getDateUpdate() {
		return dateUpdate;
	}

	public String getFilePath() {
		return filePath;
	}
	
	//Parsing service json response
	public static List<Module> parseJson(String stringJson)throws JSONException{
		List<Module> listModules = null;
		// Null input gives null rather than an empty list. Malformed JSON or a missing field
		// throws JSONException.
		if(stringJson != null){
			listModules = new ArrayList<Module>();
			JSONArray listJsonModules = new JSONArray(stringJson);
			if(listJsonModules != null){
				for(int i=0 ; i< listJsonModules.length(); i++){
					JSONObject jsonModule = listJsonModules.getJSONObject(i);
					// InsertDate arrives in seconds and is stored in milliseconds, so 1500 becomes
					// 1500000. ImageDownloadTask compares this value with its stored one.
					Module module = new Module(jsonModule.getInt("ModuleID"), 
							                   jsonModule.getLong("InsertDate") * 1000,								
							                   jsonModule.getString("FilePath"));	
					listModules.add(module);
				}
			}
		}
		return listModules;
	}

}
