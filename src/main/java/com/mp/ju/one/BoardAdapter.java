/*
 * Adapts a list of board maps to board_item rows. It recycles rows through ViewHolder tags and
 * loads each background image with Universal Image Loader. A URL tag on the image view keeps late
 * results from landing on a row that has been rebound. Tapping a row logs a ZhugeSDK event chosen
 * by otherUid, then opens MyBoardDetailActivity with that board's "ctid".
 */
package com.mp.ju.one;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.MyBoardDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Never null after construction. Each map needs non-null "image", "name", "threadnum" and
     * "ctid" values because they are read with toString.
     */
    public List<Map<String, Object>> mList;
    /**
     * Chooses the analytics event on tap: the page marker string, an empty string, or any other
     * value each map to a different event.
     */
    private String otherUid = "";

    public BoardAdapter(Context context, List<Map<String, Object>> pList,String otherUid) {
        this.mInflater = LayoutInflater.from(context);
        this.otherUid = otherUid;
        this.context = context;
        // An empty list passed in is replaced too, so the adapter only shares the caller's list
        // when that list already has items.
        if (pList == null || pList.size() <= 0) {
            this.mList = new ArrayList<Map<String, Object>>();
        } else {
            this.mList = pList;
        }
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	final ViewHolder  loadHolder ;
        ViewHolder holder;
        if (convertView == null) {
        	
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.board_item,null);
            holder.board_item_bg = (ImageView) convertView.findViewById(R.id.board_item_bg);
			holder.board_item_title = (TextView) convertView.findViewById(R.id.board_item_title);
			holder.board_item_count = (TextView) convertView.findViewById(R.id.board_item_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Resets to the gray placeholder so a recycled row never shows the previous board's image
        // while the new one loads.
        holder.board_item_bg.setImageResource(R.drawable.board_gray);
        // Records which URL this row currently wants; the load callback compares against it.
        holder.board_item_bg.setTag(mList.get(position).get("image").toString());
        // Final copy so the anonymous listener can reach this row's holder.
        loadHolder = holder;
        ImageLoader.getInstance().loadImage(mList.get(position).get("image").toString(), new SimpleImageLoadingListener() {
    		@Override
    		public void onLoadingComplete(String imageUri, View view,
    				Bitmap loadedImage) {
    			super.onLoadingComplete(imageUri, view, loadedImage);
    			
    			// Example: a row bound to board A is reused for board B; when A's load finishes,
    			// its URI no longer equals the tag (B's URL), so the bitmap is dropped.
    			if(imageUri.equals(loadHolder.board_item_bg.getTag())){
    				loadHolder.board_item_bg.setImageBitmap(loadedImage);
    			}
    		}
    	});
		holder.board_item_title.setText(mList.get(position).get("name").toString());
		// Example: threadnum 12 is shown as "(12)".
		holder.board_item_count.setText("("+mList.get(position).get("threadnum").toString()+")");
		
		// Replaced on every bind so the listener captures the row's current position.
		convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	JSONObject eventObject = new JSONObject();
    			try {
					// A failed put is only logged; the event is still sent, without the board
					// name.
					eventObject.put("看板名", mList.get(position).get("name").toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    			if(otherUid.equals("看板页")){
    				ZhugeSDK.getInstance().onEvent(context, "看板页点击看板列表页cell", eventObject);
    			}else if(otherUid.equals("")){
    				ZhugeSDK.getInstance().onEvent(context, "我的页点击看板cell", eventObject);
    			}else{
    				ZhugeSDK.getInstance().onEvent(context, "个人中心页点击看板cell", eventObject);
    			}
            	
            	Intent intent = new Intent(context,MyBoardDetailActivity.class);
                // The detail screen receives only the board's ctid.
                intent.putExtra("ctid", mList.get(position).get("ctid").toString());
                context.startActivity(intent);
            }
        });
		
        return convertView;
    }

    public final class ViewHolder {
    	ImageView board_item_bg;	
    	TextView board_item_title;
    	TextView board_item_count;
    }

}
