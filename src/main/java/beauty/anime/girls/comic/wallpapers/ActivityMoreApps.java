/*
 * Lists other apps read from a remote JSON file. Each row shows a name, an icon, and a button that
 * opens the app when installed or its store page otherwise. onCreate wires the adapter, registers
 * a receiver for package installs and removals, and starts a background fetch whose result the
 * handler moves into mAppUnits on the main thread. getView re-checks install state every time a
 * row is drawn, so package broadcasts only need to refresh the adapter. onDestroy unregisters the
 * receiver and drops pending handler messages.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMoreApps extends ActivityBase{

	/**
	 * Written only by the handler and by getView, both on the main thread. The fetch thread fills
	 * a list of its own instead.
	 */
	ArrayList <MyAppUnit> mAppUnits = new ArrayList<MyAppUnit>();
	MoreAppsViewHandler moreAppsViewHandler = new MoreAppsViewHandler();
	InstallReceiver receiver = new InstallReceiver();
	ListView myAppList;
	MyAdapter myAdapter;
    /**
     * These values are stored in MyAppUnit.installed and decide what the row's button does when
     * tapped.
     */
    final static int DOWNLOAD = 0x00;
    final static int OPEN = 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        initViews();
        registerReceiver();
        getAppsFromRemote();
	}

	public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.more_apps));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myAppList = findViewById(R.id.list_more_apps);
        myAdapter = new MyAdapter();
        myAppList.setAdapter(myAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Package broadcasts carry a package: URI, so the filter needs this data scheme to match them.
	 */
	void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(receiver, filter);
	}
	
	void refreshList(){
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches and parses on a background thread into a list of its own. The handler message then
	 * adds it to mAppUnits and refreshes the adapter on the handler's thread.
	 */
	public void getAppsFromRemote() {
		new Thread(){
			public void run() {
				super.run();
				Looper.prepare();
				String appIconUrl = null, jsonString = null;
				ArrayList <MyAppUnit> appUnits = new ArrayList<MyAppUnit>();
		    	jsonString = connectAppsJson(ActivityMoreApps.this, "apps.json");
		    	try{
		    		if(jsonString!=null){
			    		// The JSON holds an icon base URL and an apps array of objects with name,
			    		// pkg and rank. For package a.b, the icon URL is that base followed by
			    		// "a.b.png".
			    		appIconUrl = new JSONObject(jsonString).getString("appsURL");
			    		String myPackageName = getPackageName();
			    		JSONArray jsonArray = new JSONObject(jsonString).getJSONArray("apps");
			    		if(jsonArray!=null && appIconUrl!=null){
				    		for(int i=0; i<jsonArray.length(); i++){
				    			JSONObject jsonObject = jsonArray.getJSONObject(i);
				    			if(jsonObject!=null){
				    				MyAppUnit appUnit = new MyAppUnit();
				    				appUnit.appName = jsonObject.getString("name");
				    				appUnit.appPKGName = jsonObject.getString("pkg");
				    				appUnit.appIconURL = appIconUrl + appUnit.appPKGName + ".png";
				    				appUnit.rank = jsonObject.getString("rank");
				    				// This app's own entry is left out of the list.
				    				if(!appUnit.appPKGName.equals(myPackageName))
				    					appUnits.add(appUnit);
				    			}
				    		}
			    		}
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
		    	// Posted even when the list is empty or parsing failed, so each fetch produces
		    	// exactly one update message.
		    	moreAppsViewHandler.setMsgUpdateView(appUnits);
				// Nothing is left for this thread's looper, so loop() returns and the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}	
	
	class InstallReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts delivered to any other context are ignored. For this activity, both
			// actions just redraw the rows, and getView then re-reads the install state.
			if(intent == null || !(context instanceof ActivityMoreApps))
				return;
			String action = intent.getAction();
			if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
				refreshList();
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
				refreshList();
			}
		}
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(mAppUnits!=null && mAppUnits.size()>0){
				return mAppUnits.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions out of range return null instead of throwing.
			if(position<0 || position>=mAppUnits.size())
				return null;
			return mAppUnits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(ActivityMoreApps.this);
			ViewHolder viewHolder = null;
			if(convertView==null){
				// Inflated without a parent, so the row layout's own size parameters are dropped
				// and the list applies its defaults.
				convertView = layoutInflater.inflate(R.layout.adapter_appslist, null);
				viewHolder = new ViewHolder();
				viewHolder.appNameTextView = convertView.findViewById(R.id.appName);
				viewHolder.appIconImageView= convertView.findViewById(R.id.appIcon);
				viewHolder.installedButton = convertView.findViewById(R.id.installedButton);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			if(viewHolder!=null){
				// recycled rows need the listener bound to the current position
				viewHolder.installedButton.setOnClickListener(new ItemViewOnclickListener(position));
				MyAppUnit appUnit = (MyAppUnit) getItem(position);
				viewHolder.appNameTextView.setText(appUnit.appName);
				PackageInfo packageInfo = null;
				PackageManager packageManager = getPackageManager();
				// NameNotFoundException only means the app is not installed, which leaves
				// packageInfo null.
				try {packageInfo = packageManager.getPackageInfo(appUnit.appPKGName, 0);} catch (PackageManager.NameNotFoundException e) {}
				if(packageInfo == null){//没有安装过
					// The state is written back to the shared unit, so the click listener acts on
					// the same state the button shows.
					mAppUnits.get(position).installed = DOWNLOAD;
					viewHolder.installedButton.setImageResource(R.drawable.download);
				}else{
					mAppUnits.get(position).installed = OPEN;
					viewHolder.installedButton.setImageResource(R.drawable.open);
				}
				// Icon loading goes to the native call, with this row's image view as its target.
				connectImageAppIcon(ActivityMoreApps.this, viewHolder.appIconImageView, mAppUnits.get(position).appIconURL);
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView appNameTextView;
			SimpleDraweeView appIconImageView;
            ImageView installedButton;
		}
		
		/**
		 * Stores the position at bind time and looks up the unit on click, so it uses the install
		 * state getView stored most recently.
		 */
		class ItemViewOnclickListener implements View.OnClickListener{
			int pos = 0;
			public ItemViewOnclickListener(int pos) {this.pos = pos;}
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.installedButton){
					MyAppUnit appUnit = (MyAppUnit)getItem(pos);
					if(appUnit!=null && appUnit.installed == OPEN){
						// getLaunchIntentForPackage returns null for apps with no launcher entry,
						// and then the tap does nothing.
						Intent intent = getPackageManager().getLaunchIntentForPackage(appUnit.appPKGName);
						if(intent != null) ActivityMoreApps.this.startActivity(intent);
					}else if(appUnit!=null && appUnit.installed==DOWNLOAD){
						Intent intent = new Intent();
			        	intent.setAction("android.intent.action.VIEW");
			        	Uri uri = Uri.parse("market://details?id=" + appUnit.appPKGName);
			        	intent.setData(uri);
	    	        	ActivityMoreApps.this.startActivity(intent);
					}
				}
			}
		}
	}
	

	/**
	 * Built on the main thread together with the activity, so handleMessage runs there and may
	 * safely touch the adapter.
	 */
	class MoreAppsViewHandler extends Handler{
		static final int MSG_UPDATE_VIEW = 0x00;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_UPDATE_VIEW:
				// Appends rather than replaces, so each fetch adds its entries to those already
				// listed.
				mAppUnits.addAll((ArrayList<MyAppUnit>) msg.obj);
				if(myAdapter!=null){
					myAdapter.notifyDataSetChanged();
				}
			}
		}
		
		public void setMsgUpdateView(ArrayList<MyAppUnit> appUnits){
			// obtainMessage takes a message from the pool and carries the list in obj.
			sendMessage(obtainMessage(MSG_UPDATE_VIEW, appUnits));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate. Removing queued messages keeps a late
		// fetch result from updating a destroyed screen.
		unregisterReceiver(receiver);
		moreAppsViewHandler.removeCallbacksAndMessages(null);
	}
}
