/*
 * Holds one chapter's title, text and images; both constructors start with an empty image list
 * that AppendImage fills, and the no-argument one uses empty strings.
 */
package org.geometerplus.fbreader.formats.umd;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

class Chapter {

    public Chapter(){
    	Title = "";
    	Content = "";
    	ImageList = new ArrayList<Bitmap>();
    }
    public Chapter(String title, String contents){
    	Title = title;
    	Content = contents;
    	ImageList = new ArrayList<Bitmap>();
    }
    public void AppendImage(Bitmap image){
    	ImageList.add(image);
    }
	public String Title;
	public String Content;
	public List<Bitmap> ImageList;
}
