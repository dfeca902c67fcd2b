/*
 * Singleton that keeps a name-keyed table of dictionaries and the storage folder they live in.
 * Construction sets the folder path under external storage, builds an IndexReader over the idx and
 * index files, then loads local dictionaries. Loading first creates the folder and copies the
 * bundled files from assets when they are missing; dz and idx are joined from several asset parts
 * listed in a JSON descriptor. Every subdirectory beside that folder then becomes a
 * LocalDictionary. Word lookups go to the chosen dictionary, and suggestions go to the
 * IndexReader.
 */
package com.zalratec.laputa.client.dict.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.zalratec.laputa.client.dict.model.Word;
import com.zalratec.laputa.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryManager {
	private String TAG = "DictionaryManager";
	public static final int LOCAL_DICTIONARY_INIT_KEY = 7;
	public static final int LENGHT_BYTE_HEAD = 3;
	public static final String GOOGLE_DICTIONARY_NAME = "Google";
	public static final String YOUDAO_DICTIONARY_NAME = "Youdao";
	public static final String WIKI_DICTIONARY_NAME = "Wiki";
	/**
	 * Set once in the constructor and then used by every copy and load step.
	 */
	private static String loaclDictionaryPath = "";
	/**
	 * Replaced on every getInstance call; the constructor reads it, so it must be assigned before
	 * the first instance is built.
	 */
	private static Context mContext ;
	
	public static final int INDEX_DICT_DZ = 0;
	public static final int INDEX_IDX = 1;
	public static final int INDEX_IFO = 2;
	public static final int INDEX_INDEX = 3;
	
	/**
	 * Matched by position with dictionaryDestFiles through the INDEX_ constants; the two .parts
	 * entries are JSON descriptors, not data.
	 */
	public static final String[] dictionarySourceFiles = { "21shiji.dict.dz.parts", "21shiji.idx.parts",
			"21shiji.ifo", "21shiji.index" };
	
	/**
	 * like:21shiji.dict.dz,21shiji.idx,21shiji.ifo,21shiji.index
	 */
	public static final String[] dictionaryDestFiles = { "21shiji.dict.dz",
			"21shiji.idx", "21shiji.ifo",
			"21shiji.index" };
	
	private SettingManager settingManager;
	/**
	 * Keyed by getName(), so a later dictionary with the same name replaces the earlier one.
	 */
	private Hashtable<String, Dictionary> dictTable = new Hashtable<String, Dictionary>();
	private IndexReader indexReader;
	public SettingManager getSettingManager() {
		return settingManager;
	}

	public static DictionaryManager getInstance(Context context) {
		// Must run before the constructor, which builds the storage path from mContext.
		mContext=context;
		if (manager == null) {
			manager = new DictionaryManager(context);
		}
		return manager;
	}
	public static DictionaryManager manager;

	private DictionaryManager(Context context) {
		settingManager = SettingManager.getDefaultSetting(context);
		
		loaclDictionaryPath = Environment.getExternalStorageDirectory() + "/Acme/"
		+mContext.getPackageName()+"/dict/21shiji/";
		indexReader = new IndexReader(context, loaclDictionaryPath
				+ DictionaryManager.dictionaryDestFiles[DictionaryManager.INDEX_IDX],loaclDictionaryPath
				+ DictionaryManager.dictionaryDestFiles[DictionaryManager.INDEX_INDEX]);
		loadLocalDictionaries();
	}
	/**
	 * 清空词库列表,并从文件系统里再次读取词库
	 */
	public void reloadLocalDictionary(){
		// Only local entries are removed by name, so any other entries stay in the table through
		// the reload.
		Dictionary[] dictionaries = getLocalDictionaries();
		for(Dictionary dictionary : dictionaries){
			dictTable.remove(dictionary.getName());
		}
		loadLocalDictionaries();
		ResManager.getInstance().notifyDictionaryChanged();
	}
	public void deleteDictionary(String name){
		// An unknown name gives null, which is not a LocalDictionary, so nothing happens.
		boolean isLocal = dictTable.get(name) instanceof LocalDictionary;
		try{
			if(isLocal){
				LocalDictionary ldic = (LocalDictionary)dictTable.get(name);
				File dicDir = new File(ldic.getDicDir());
				// If the folder is gone, listFiles returns null, and the exception this causes is
				// swallowed, so the table entry stays.
				File[] fileList = dicDir.listFiles();
				for (File file : fileList) {
					file.delete();
				}
				// Only plain files were removed first; File.delete fails on a folder that still
				// holds subfolders.
				dicDir.delete();
				dictTable.remove(name);
				ResManager.getInstance().notifyDictionaryChanged();
			}
		}catch (Exception e) {
		}
	}
	//从assets文件夹复制词库文件到SD卡
	public void copyLocalDictionary(){
		for (int i = 0; i < dictionarySourceFiles.length; i++) {
			// Example: i = 0 joins the parts listed in "21shiji.dict.dz.parts" into
			// <path>21shiji.dict.dz, while i = 2 copies "21shiji.ifo" unchanged.
			if(i==INDEX_DICT_DZ ||i==INDEX_IDX){
				splitAssetFileToSDCard(loaclDictionaryPath+dictionaryDestFiles[i], mContext, dictionarySourceFiles[i]);
			}
			else{
				copyAssetsFile(dictionarySourceFiles[i], loaclDictionaryPath);
			}
		}
	}
	//	从assets复制dz和idx文件
	public static final boolean splitAssetFileToSDCard(String targetFile,
			Context context, String splitDescriptionFile) {
		boolean success = false;
		File file = new File(targetFile);
		// An existing non-empty target counts as finished, so assets are copied only on the first
		// run or after a failed copy.
		if(file.exists()&&file.length()>0){
			success=true;
			return success;
		}
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {

			AssetManager assets = context.getAssets();
			myInput = assets.open(splitDescriptionFile);
			
			// read json
			myInput.skip(3);
			// The first three bytes are skipped and the rest is read as UTF-8; it must be a JSON
			// object with a "parts" array of asset names.
			String description = StringUtil.stringFromInputStream(myInput, "utf8");
			myInput.close();

			JSONObject jobj = new JSONObject(description);
			JSONArray parts = jobj.getJSONArray("parts");
			int partLength = parts.length();

			myOutput = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int length;

			// Parts are appended in array order, so ["p1","p2"] yields the bytes of p1 followed by
			// those of p2.
			for (int i = 0; i < partLength; i++) {

				myInput = assets.open(parts.getString(i));

				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);

				}

				myOutput.flush();
				myInput.close();
			}

			myOutput.flush();
			myOutput.close();

			success = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			try {
				if(null != myInput){
					myInput.close();
				}
				if(null != myOutput){
					myOutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed copy is deleted so that the size check above retries it next time, instead
			// of keeping a partial file.
			if(!success){
				file.delete();
			}
		}
		return success;
	}

	//	从assets复制ifo和index文件
	public void copyAssetsFile(String name, String path) {
		String filename = name;
		File file = new File(path+filename);
		// Same rule as the split copy: a non-empty file is never copied again.
		if(file.exists()&&file.length()>0){
			return;
		}
		
		try {
			InputStream is = mContext.getAssets().open(filename);
			FileOutputStream fos = new FileOutputStream(path+filename);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Removes any partly written file so the next load tries again.
			file.delete();
		}
	}
	public void loadLocalDictionaries(){
		File dicFolder = new File(loaclDictionaryPath);
		if(!dicFolder.exists()){
			dicFolder.mkdirs();
		}
		// The copy runs before the scan so the bundled dictionary exists on first launch.
		copyLocalDictionary();
		// Scans the parent folder, so each sibling subdirectory counts as a dictionary; one whose
		// LocalDictionary constructor throws is logged and skipped.
		File[] filelist = dicFolder.getParentFile().listFiles();
		if(filelist!=null){
		for (int i = 0; i < filelist.length; i++) {
			if(filelist[i].isDirectory()){
				try {
				LocalDictionary dictionary = new LocalDictionary(filelist[i].getPath(),filelist[i].getName());
				dictTable.put(dictionary.getName(), dictionary);
				}catch (Exception e) {
					Log.e("DictionaryManager", "loadLocalDictionaries err"); 
				}
			}
		}
		}
	}

	/**
	 * Returns null when the name is unknown or the dictionary does not find the word.
	 */
	public String searchWord(String word, String dictName) {
		String explain = null;
		Dictionary dict = getDictionary(dictName);
		if (dict != null) {
			Word w = dict.searchWord(word);
			if (w != null) {
				explain = w.getExplain();
			}
		}
		return explain;
	}

	public boolean hasAnyLocalDictionary(){
		ArrayList<Dictionary> array = new ArrayList<Dictionary>();
		Enumeration<Dictionary> dics = dictTable.elements();
		while(dics.hasMoreElements()){
			Dictionary dic = dics.nextElement();
			if(dic instanceof LocalDictionary){
				
				return true;
			}
		}
		return false;
	}
	public boolean hasAnyNetworkDictionary(){
		ArrayList<Dictionary> array = new ArrayList<Dictionary>();
		Enumeration<Dictionary> dics = dictTable.elements();
		while(dics.hasMoreElements()){
			dics.nextElement();
		}
		return false;
	}
	public Dictionary[] getLocalDictionaries(){
		ArrayList<Dictionary> array = new ArrayList<Dictionary>();
		Enumeration<Dictionary> dics = dictTable.elements();
		while(dics.hasMoreElements()){
			Dictionary dic = dics.nextElement();
			if(dic instanceof LocalDictionary){
				array.add(dic);
			}
		}
		return array.toArray(new Dictionary[0]);
	}
	public Dictionary[] getNetworkDictionaries() {
		ArrayList<Dictionary> array = new ArrayList<Dictionary>();
		Enumeration<Dictionary> dics = dictTable.elements();
		while(dics.hasMoreElements()){
			dics.nextElement();
		}
		return array.toArray(new Dictionary[0]);
	}
	public Dictionary getSelectedNetworkDictionary(){
		// Looks up the name stored in settings; this gives null when no loaded dictionary has that
		// name.
		return dictTable.get(settingManager.getDictionarySelected());
	}
	public Dictionary getDefaultDictionary() {
		// "First" follows Hashtable enumeration order, not the order of loading.
		Dictionary[] local = getLocalDictionaries();
		if (local.length > 0) {
			return local[0];
		}else{
			return getDictionary(GOOGLE_DICTIONARY_NAME);
		}
	}
	/**
	 * 返回对应名称的词库，如不存在则返回null
	 */
	public Dictionary getDictionary(String name){
		return dictTable.get(name);
	}		
	public void loadNetworkDictionaries() {
	}

	/**
	 * 获取单词推荐
	 */
	public String[] getSuggestion(String word) {
		return getSuggestion(word, 0);
	}

	/**
	 * count goes unchanged to IndexReader.lookupList; any exception gives an empty array instead.
	 */
	public String[] getSuggestion(String word, int count) {
		String[] result;
		try {
			ArrayList<String> suggestion = indexReader.lookupList(word, count);
			result = suggestion.toArray(new String[0]);
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
			result = new String[0];
		}
		return result;
	}
}
