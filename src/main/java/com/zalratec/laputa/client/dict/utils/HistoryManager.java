/*
 * Keeps a list of searched words in a text file, one word per line, newest first. recordHistory
 * reads the whole file, and if the word is not there (ignoring case) it writes the file again with
 * the word added at the top. readHistory returns the lines in order, and clearHistory deletes the
 * file.
 */
package com.zalratec.laputa.client.dict.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class HistoryManager {
	public static final String dicFolder = "/data/data/Mobi.acme.Handict.cn.standard/startDic";
	public static final String folderName = "/data/data/Mobi.acme.Handict.cn.standard/history/";
	public static final String fileName = "history.txt";
	
	public static void recordHistory(final String word) {
		// equalsIgnoreCase(null) is false, so a null word passes the first test and the second one
		// rejects it.
		if(!"".equalsIgnoreCase(word)&&word!=null){
			String txt = new String();
	    	txt = "";
	    	try {
	    		boolean isReapeat = false;
	    		 //check no retry
	    		//check and make folder
	    		File folderFile = new File(folderName);
	    		if(!folderFile.exists()){
	    			folderFile.mkdirs();
	    		}
	    		File Folder = new File(dicFolder);
	    		if(!Folder.exists()){
	    			Folder.mkdirs();
	    		}
	    		//check and make file
	    		File txtFile = new File(folderName + fileName);
	    		if(!txtFile.exists()){
	    			txtFile.createNewFile();
	    		}
	    		
	    		BufferedReader input = new BufferedReader(new FileReader(txtFile));
	    		String lineString;
	    		while ((lineString = input.readLine()) != null) {
					// Example: with "b\r\na" stored, recording "A" finds a repeat and leaves the
					// file as it is, so the old word doesn't move to the top; recording "c" writes
					// "c\r\nb\r\na\r\n".
					if(lineString.equalsIgnoreCase(word)){
						isReapeat = true;
						break;
					}
					txt += lineString+"\r\n";
				}
	    		input.close();
				if(!isReapeat){
					txt = word + "\r\n" + txt;
					// FileWriter without append replaces the whole file with the rebuilt text.
					BufferedWriter output = new BufferedWriter(new FileWriter(txtFile));
					output.write(txt);
					output.close();
				}
	    	}catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Returns null when the file is missing (an empty file is then created) or on error, and an
	 * empty array when the file exists but is empty.
	 */
	public static String[] readHistory(){
		ArrayList<String> historyArrayList = new ArrayList<String>();
		String[] history = null;
		try {
			File txtFile = new File(folderName + fileName);
			if(txtFile.exists()){
				BufferedReader input = new BufferedReader(new FileReader(txtFile));
				String lineString;
				while ((lineString = input.readLine()) != null) {
					historyArrayList.add(lineString);
				}
				history = new String[historyArrayList.size()];
				for (int i = 0; i < historyArrayList.size(); i++) {
					history[i] = historyArrayList.get(i);
				}
				return history;
			}
			File folderFile = new File(folderName);
    		if(!folderFile.exists()){
    			folderFile.mkdirs();
    		}
    		txtFile.createNewFile();
		}catch (Exception e) {}
		return history;
	}
	
	public static void clearHistory(){
		try {
			File txtFile = new File(folderName + fileName);
			if(txtFile.exists()){
				// After this, the next readHistory returns null and creates the file again.
				txtFile.delete();
			}
		}catch (Exception e) {}
	}
}
