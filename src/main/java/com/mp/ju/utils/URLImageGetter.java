/*
 * Supplies images for Html.fromHtml by returning a placeholder URLDrawable at once and filling it
 * from an AsyncTask. The task turns the img source into a URL, either by prefixing
 * CommonUtil.SERVER_IP to a relative path or by looking up an attachment's aid in aidList. It
 * loads the bitmap off the UI thread, then swaps the bitmap into the placeholder. Each swap is
 * followed by setting the TextView's text again so that layout uses the new size.
 */
package com.mp.ju.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Display;
import android.widget.TextView;

import com.mp.ju.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取并显示网络图片
 * 
 */
public class URLImageGetter implements Html.ImageGetter {
	Context context;
	TextView textView;
	/**
	 * Entries are read by their "aid" and "atta" keys; a null list becomes empty, so the
	 * attachment lookup simply finds nothing.
	 */
	List<Map<String,String>> aidList ; 
	public URLImageGetter(Context contxt, TextView textView, List<Map<String,String>> aidList) {
		this.context = contxt;
		this.textView = textView;
        if(aidList != null){
        	this.aidList = aidList;
        }else{
        	this.aidList = new ArrayList<Map<String,String>>() ; 
        }
	}

	/**
	 * Returns before the download finishes; the placeholder starts at the empty_photo size and is
	 * resized when the task completes.
	 */
	public Drawable getDrawable(String source) {
		Resources res = context.getResources();
		URLDrawable urlDrawable = new URLDrawable(
				res.getDrawable(R.drawable.empty_photo), context);
		ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable);
		getterTask.execute(source);
		return urlDrawable;
	}

	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable drawable) {
			this.urlDrawable = drawable;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			Drawable drawable = null;
			String url = "" ;
			// Smiley paths that already contain "http:" are fetched as is. Other matched paths
			// are prefixed with the server address unless they are already absolute.
			if(source.contains("static/image/smiley/") && source.contains("http:")){
				drawable = fetchDrawable(source);
				return drawable ;
			}else if(source.contains("static/image/smiley/")){
				url = CommonUtil.SERVER_IP + source ;
				drawable = fetchDrawable(url);
				return drawable ; 
			}else if(source.indexOf(".jpg") != -1 && source.indexOf(".thumb") != -1){
			    url = CommonUtil.SERVER_IP + source ; 
			    drawable = fetchDrawable(url);
				return drawable ; 
			} else if(source.indexOf(".jpg") != -1 ){ 
				url = source.startsWith("http") ? source : CommonUtil.SERVER_IP + source ; 
				drawable = fetchDrawable(url);
				return drawable ;
			}else if(source.indexOf(".jpeg") != -1 && source.indexOf(".thumb") != -1){
				url = CommonUtil.SERVER_IP + source ; 
				drawable = fetchDrawable(url);
				return drawable ; 
			}else if(source.indexOf(".jpeg") != -1 ){
				url = source.startsWith("http") ? source : CommonUtil.SERVER_IP + source ; 
				drawable = fetchDrawable(url);
				return drawable ; 
			}else if(source.indexOf(".png") != -1 && source.indexOf(".thumb") != -1){
				url = CommonUtil.SERVER_IP + source ; 
				drawable = fetchDrawable(url);
				return drawable ; 
			}else if(source.indexOf(".png") != -1){
				url = source.startsWith("http") ? source : CommonUtil.SERVER_IP + source ; 
				drawable = fetchDrawable(url);
				return drawable ; 
			}else if(source.contains("forum")){
				// Matches by substring: a source containing "aid=123" selects the entry whose aid
				// is 123 and loads SERVER_IP plus its atta path. With no match, the task yields
				// null.
				for (int i=0;i<aidList.size();i++){
					if(source.indexOf("aid=" + aidList.get(i).get("aid")) != -1){
						url = CommonUtil.SERVER_IP + aidList.get(i).get("atta") ;
						drawable = fetchDrawable(url);
						return drawable ; 
					} 
				}
				return null ; 
			}else{
			    drawable  = fetchDrawable(url);
			    return drawable ; 
			}
		}

		/**
		 * Runs on the UI thread. A null result shrinks the placeholder to 0x0. Setting the same
		 * text again makes the TextView measure and draw with the new bounds.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			if(result != null){
				urlDrawable.setDrawable(result);
			}else{
				urlDrawable.setDrawable(null);
			}
			URLImageGetter.this.textView.setText(URLImageGetter.this.textView
					.getText());
		}
		
		/**
		 * Blocks its thread; here it is called only from doInBackground. Gif addresses lose a
		 * ".thumb.jpg" suffix and are fetched directly. Other addresses go through ImageLoader,
		 * with one retry after stripping the suffix when the first load gives null, so
		 * "a.jpg.thumb.jpg" becomes "a.jpg". replaceAll reads the suffix as a regex.
		 */
		public Drawable fetchDrawable(String url) {
			Bitmap result = null;
			Drawable drawable = null ;
			BitmapDrawable drawable1 = null ;
			if(url.indexOf(".gif") != -1){
				url = url.replace(".thumb.jpg", "") ; 
				drawable1 = new BitmapDrawable(GetGif(url)) ; 
				drawable = (Drawable)drawable1 ; 
			}else{
				result = ImageLoader.getInstance().loadImageSync(url);
				if(result == null ){
					url = url.replaceAll(".thumb.jpg", "") ; 
					result = ImageLoader.getInstance().loadImageSync(url);
				}
				drawable1 = new BitmapDrawable(result);
				drawable = (Drawable)drawable1 ; 
			}
			return drawable;
		}

	}
	 /**
	  * BitmapFactory decodes only one still bitmap. An IOException is logged and gives null, and
	  * addresses without "data" are scaled to 50x50.
	  */
	 private Bitmap GetGif(String DOWNLOAD_ADDR) {
	        Bitmap mBmp = null;
	        try {
	            URL url = new URL(DOWNLOAD_ADDR);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            InputStream in = conn.getInputStream();
	            mBmp = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();

	        }

	        if(DOWNLOAD_ADDR.indexOf("data") == -1){
	        	if(mBmp != null){
	        		mBmp = Bitmap.createScaledBitmap(mBmp,50, 50 ,true);  
	        	}
	        }   
	        return mBmp;
	    }

	 
	 public Rect getDefaultImageBounds(Context context){  
	      Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	      int width = display.getWidth();
	      int height = width * 3 / 4;
	      Rect rect = new Rect(0,0,width,height) ;  
	     return rect;  
	     }
	 
	 /**
	  * Replaces the passed drawable with one wrapping the bitmap, sized to screen width minus 40
	  * with the aspect ratio kept. For example, a 500x250 bitmap on a 1080-wide screen gets 1040
	  * by 520. A zero width throws inside the try, and the result is returned without bounds.
	  */
	 public Drawable fitToScreenWidth(Bitmap result,Drawable drawable){ 
	    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		    int window_height = display.getHeight();
		    int window_width = display.getWidth();
		    try {  
		    	drawable = new BitmapDrawable(result); 
		    	int picWidth = result.getWidth();
			    int picHeight = result.getHeight();
			    int width_del = 40 ; 
			    int height_del = (int)(window_width - width_del) * picHeight / picWidth ;
			    drawable.setBounds(0,0,window_width - width_del,height_del);
		    }catch(Exception e){}  
		     return drawable ; 
	     }

}
