/*
 * Shows one city event. parse takes the image, time, address and map mark out of activitydata, and
 * showHeader fills the shared zhongchuang header with them. initViews builds that header and hands
 * it to the inherited init, while onCreate sets up the map and its marker. Each later lifecycle
 * step is passed on to the MapView. showHeader needs both the views from initViews and the aMap
 * and marker from onCreate.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同城活动详情: a city event thread (special 9), laid out as ZhongChuangDetail: image, title, time,
 * the place on the map (a tap opens it in a map app), the address and the thread body.
 */
public class TongChengDetail extends ThreadDetailBase {

	/**
	 * Empty until parse runs. An empty mapapimark has no comma, so showHeader then hides the map.
	 */
	private String activitytime = "", activityaddress = "", mapapimark = "";
	private ImageView zhongchuang_detail_image;
	private TextView zhongchuang_detail_title, zhongchuang_detail_username, zhongchuang_detail_addr,
	zhongchuang_detail_messages, zcdh_comment;
	private View zhongchuang_detail_map_topview;
	private MapView zhongchuang_detail_mapview;
	private AMap aMap;
	private Marker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map view is assigned only in initViews, so that must have run by the end of
		// super.onCreate. MapView needs its own onCreate before getMap is used.
		zhongchuang_detail_mapview.onCreate(savedInstanceState);
		aMap = zhongchuang_detail_mapview.getMap();
		// One marker is added here with no position and is only moved by showHeader, so repeated
		// showHeader calls reuse it instead of stacking markers.
		marker = aMap.addMarker(new MarkerOptions());
	}

	@Override
	void initViews() {
		View header = LayoutInflater.from(this).inflate(R.layout.zhongchuang_deatil_header, null);
		zhongchuang_detail_image = (ImageView) header.findViewById(R.id.zhongchuang_detail_image);
		zhongchuang_detail_title = (TextView) header.findViewById(R.id.zhongchuang_detail_title);
		zhongchuang_detail_username = (TextView) header.findViewById(R.id.zhongchuang_detail_username);
		zhongchuang_detail_addr = (TextView) header.findViewById(R.id.zhongchuang_detail_addr);
		zhongchuang_detail_messages = (TextView) header.findViewById(R.id.zhongchuang_detail_messages);
		zcdh_comment = (TextView) header.findViewById(R.id.zcdh_comment);
		zhongchuang_detail_map_topview = header.findViewById(R.id.zhongchuang_detail_map_topview);
		zhongchuang_detail_mapview = (MapView) header.findViewById(R.id.zhongchuang_detail_mapview);
		// An event has no contact page.
		header.findViewById(R.id.zhongchuang_detail_we).setVisibility(View.GONE);
		init(R.layout.zhongchuang_detail, R.id.zhongchuang_detail_listview, R.id.zhongchuang_detail_pro, R.id.zhongchuang_detail_back, header);
	}

	@Override
	void parse(JSONObject data) throws JSONException {
		// getJSONObject and getString throw JSONException when a key is missing, so one absent
		// field fails the whole parse.
		JSONObject activitydata = data.getJSONObject("activitydata");
		// The path is joined straight onto SERVER_IP with no separator added.
		image = CommonUtil.SERVER_IP + activitydata.getString("image");
		activitytime = activitydata.getString("activitytime");
		activityaddress = activitydata.getString("activityaddress");
		mapapimark = activitydata.getString("mapapimark");
	}

	@Override
	void showHeader() {
		showBar(R.id.zhongchuang_detail_share, R.id.zhongchuang_detail_like_layout, R.id.zhongchuang_detail_like_image, R.id.zhongchuang_detail_like_count);
		showComment(R.id.zhongchuang_detail_comment_layout, null, null);
		showImage(zhongchuang_detail_image, image);
		zhongchuang_detail_title.setText(Html.fromHtml(subject));
		zhongchuang_detail_username.setText(Html.fromHtml("时间：" + activitytime));
		zhongchuang_detail_addr.setText(Html.fromHtml("地点：" + activityaddress));
		showBody(zhongchuang_detail_messages, null, zcdh_comment);
		// The mark is "longitude,latitude"; without a comma the map is hidden.
		if (mapapimark.indexOf(",") != -1) {
			final String[] latlon = mapapimark.split(",");
			// LatLonPoint takes latitude first, so the parts are swapped: a mark of "116.40,39.90"
			// gives latitude 39.90 and longitude 116.40. A part that is not a number makes
			// parseDouble throw NumberFormatException.
			LatLonPoint point = new LatLonPoint(Double.parseDouble(latlon[1]), Double.parseDouble(latlon[0]));
			zhongchuang_detail_mapview.setVisibility(View.VISIBLE);
			marker.setPosition(AMapUtil.convertToLatLng(point));
			// Animates the camera onto the marker at zoom level 15.
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(point), 15));
			// Taps on the map area land on this view, which hands the place to whatever app
			// handles geo URIs. When the map is hidden, no listener is set.
			zhongchuang_detail_map_topview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Latitude comes first again, e.g. geo:39.90,116.40?q= followed by the address
					// text.
					Uri uri = Uri.parse("geo:" + latlon[1] + "," + latlon[0] + "?q=" + activityaddress);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		} else {
			zhongchuang_detail_mapview.setVisibility(View.GONE);
		}
	}

	/**
	 * MapView must be told of every activity lifecycle step. These four overrides and onCreate
	 * forward it after the activity's own handling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		zhongchuang_detail_mapview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		zhongchuang_detail_mapview.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		zhongchuang_detail_mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		zhongchuang_detail_mapview.onDestroy();
	}
}
