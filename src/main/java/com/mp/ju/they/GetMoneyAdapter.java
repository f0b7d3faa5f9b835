/*
 * Shows withdrawal history rows, each a map from GetMoneyHistory holding applydateline, baseprice
 * and status. mList is public so GetMoney can append later pages and then call
 * notifyDataSetChanged. getView reuses row views through a ViewHolder kept in each view's tag.
 */
package com.mp.ju.they;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.ju.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 提现明细列表适配器
 */
public class GetMoneyAdapter extends BaseAdapter {
	
	private Context context;
    
    private LayoutInflater mInflater;
    
    public List<Map<String, Object>> mList;
    
    public GetMoneyAdapter(Context context,List<Map<String, Object>> pList) {  
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        // A null or empty list is replaced by a new ArrayList, so mList is never null and later
        // appends work. A non-empty list is kept by reference.
        if (pList != null && pList.size() > 0) {  
            mList = pList;
        }else{
            mList = new ArrayList<Map<String, Object>>();
        }
    }
    
	@Override
	public int getCount() {
		return mList.size(); 
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position); 
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
	    // A row is inflated only when there is no recycled view; a recycled view's holder comes
	    // back from its tag.
	    if (convertView == null) {  
			holder = new ViewHolder();  
			convertView = mInflater.inflate(R.layout.get_money_item, null);
			//文字
			holder.get_money_item_desc = (TextView) convertView.findViewById(R.id.get_money_item_desc);
			holder.get_money_item_state = (TextView) convertView.findViewById(R.id.get_money_item_state);
			convertView.setTag(holder);
	    } else {  
			holder  = (ViewHolder) convertView.getTag();
	    }
	    // 文字
	    holder.get_money_item_desc.setText(Html.fromHtml(mList.get(position).get("applydateline").toString() + "  提现" + mList.get(position).get("baseprice").toString() + "元"));
	    // Status "0" shows the in-progress label in red; any other value shows the completed label
	    // in grey.
	    if(mList.get(position).get("status").toString().equals("0")){
	    	holder.get_money_item_state.setText("进行中");
	    	holder.get_money_item_state.setTextColor(Color.parseColor("#ed4c2a"));
	    }else{
	    	holder.get_money_item_state.setText("已完成");
	    	holder.get_money_item_state.setTextColor(Color.parseColor("#666666"));
	    }
	    return convertView;   
	}
	
	public final class ViewHolder{  
		TextView get_money_item_desc;
		TextView get_money_item_state;
	}

}
