/*
 * Holds an image for HTML text whose content can be replaced later. It draws only the inner
 * drawable it currently holds, and each replacement gives the holder and the inner drawable a size
 * fitted to the screen. The fitting reads the default display through the stored context, so that
 * context must be an Activity or the cast throws.
 */
package com.mp.ju.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

public  class URLDrawable extends BitmapDrawable {  
	private Context context ; 
    protected Drawable drawable;  
      
    public URLDrawable(Drawable defaultDraw ,Context context) {  
    	 this.context = context ; 
    	 setDrawable(defaultDraw);  
    }  
  
    /**
     * Delegates to the inner drawable instead of drawing a bitmap of its own, so nothing appears
     * while the inner drawable is null.
     */
    @Override  
    public void draw(Canvas canvas) {   
        if(drawable != null) {  
            drawable.draw(canvas);  
        }  
    }  
      
    /**
     * Null is accepted: getFittedSize then fails inside its try block and returns {0, 0}, which
     * collapses the holder to an empty box. The holder's own bounds are set too, because an image
     * span in text takes its size from them.
     */
    public void setDrawable(Drawable nDrawable) {  
        drawable = nDrawable;  
        int[] size = getFittedSize(drawable) ; 
        int width = size[0] ; 
        int height = size[1] ;
        if(drawable != null) {
            drawable.setBounds(0, 0, width, height);   
        }
        setBounds(0, 0, width, height);  
    }  
   
     public Rect getDefaultImageBounds(Context context){  
	      Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	      int width = display.getWidth();
	      // Gives a 4:3 box at full screen width; for example, 1080 wide gives 810 high.
	      int height = width * 3 / 4;
	      Rect rect = new Rect(0,0,width,height) ;  
	     return rect;  
     }  
     
     /**
      * Doubles the intrinsic size, then scales it down with its aspect ratio kept to fit a box of
      * screen width minus 100 by screen height minus a proportional margin. On a 1080x1920 screen,
      * height_del = 1920*100/1080 = 177, so the box is 980x1743. A 600x300 image doubles to
      * 1200x600; only its width overflows, so the result is 980 by 600*980/1200 = 490. Any
      * exception leaves {0, 0}.
      */
     public  int[] getFittedSize(Drawable drawable){ 
    	  int[] bounds = new int[2];
    	  Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	      int window_height = display.getHeight();
	      int window_width = display.getWidth();
	      try {  
		       int picWidth = drawable.getIntrinsicWidth()*2;
		       int picHeight = drawable.getIntrinsicHeight()*2;
		       int width_del = 100 ; 
		       int height_del = (int)(window_height * width_del) / window_width ;
		       if(picWidth >= (window_width - width_del) && picHeight <= (window_height - height_del)){
		    	   int w = (window_width - width_del);  
		    	   int h = (picHeight*w) / picWidth;
		    	   bounds[0] = window_width - width_del;
		    	   bounds[1] = h;
		       }else if(picWidth <=(window_width - width_del) && picHeight >=(window_height - height_del)){
		    	   int h = (window_height - height_del);  
		    	   int w = (picWidth*h) / picHeight;
		    	   bounds[0] = w ;
		    	   bounds[1] = window_height - height_del;
		       }else if(picWidth >=(window_width - width_del) && picHeight >= (window_height - height_del)){
		    	   // When both sides overflow, the side that overflows by the larger ratio decides the
		    	   // scale, and equal ratios fill the whole box.
		    	   if(picWidth * (window_height - height_del) > picHeight * (window_width - width_del)){
		    		   int w = (window_width - width_del);  
			    	   int h = (picHeight*w) / picWidth;
			    	   bounds[0] = window_width - width_del;
			    	   bounds[1] = h;
		    	   }else if(picWidth * (window_height - height_del) == picHeight * (window_width - width_del)){
		    		   bounds[0] = window_width - width_del;
			    	   bounds[1] = window_height - height_del;
		    	   }else if(picWidth * (window_height - height_del) < picHeight * (window_width - width_del)){
		    		   int h = (window_height - height_del);  
			    	   int w = (picWidth*h) / picHeight;
			    	   bounds[0] = w ;
			    	   bounds[1] = window_height - height_del;
		    	   }
		       }else{
		    	   bounds[0] = drawable.getIntrinsicWidth()*2;
		    	   bounds[1] = drawable.getIntrinsicHeight()*2;
		       }
	      }catch(Exception e){}  
	     return bounds;  
    }
     
}
