/*
 * Shows a TV channel browser over a video surface and plays the chosen channel. The class list and
 * channel lists come from the launching Intent and are parsed into parallel arrays. The side panel
 * lets the user page through classes and pick a channel. playChannel then asks the server for a
 * stream address for that channel and node, and hands it to HugoPlayer. The options menu changes
 * node, decoder, compatibility and ticker settings, and writeConfig saves node, ticker and last
 * channel to an encrypted file that Init_Config reads at start. The static HPOE_* methods react to
 * player events by driving a loading animation and a periodic update request; they need HPOE_Init
 * to have run first, because they use the view it looks up.
 */
package com.dradatro.hugotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class MainActivity extends Activity {
	//Global Var
	private HomeWatcher mHomeWatcher;
	/**
	 * 1 while the home watcher is running, 0 once onPause has stopped it; onResume reads it to
	 * decide whether to restart the watcher and the player.
	 */
	private int HWerStatus;
	/**
	 * Filled from Intent extras and only shown, unchanged, in the user information dialog.
	 */
	private String TvMId,TvIsBuy,TvBuyTime;
	/**
	 * Title and ID of the current channel; an empty TvUrl makes playChannel do nothing. Restored
	 * by Init_Config and set by a list click.
	 */
	private String TvName="",TvUrl="";
	/**
	 * Node number 0–3 (0 is the "auto" menu item), sent as the Point parameter of PlayChannel.
	 */
	private int TvPoint=0;
	/**
	 * 1 means software and 2 means hardware decoding in resetmPlayer. It is not written to the
	 * config file, so it starts at 1 on every launch.
	 */
	private int TvDecode=1;
	/**
	 * 0 or 1, passed to the player as its compatibility flag; like TvDecode, it is not saved.
	 */
	private int TvComb=0;
	/**
	 * 1 shows and scrolls the ticker, 0 hides it; saved in the config file.
	 */
	private int TvScroll=1;
	/**
	 * TvClass is "id:name,id:name"; TvChannel has one line per class, separated by CRLF, each as
	 * "classId;chanId:name,chanId:name"; ScrollText is the ticker text.
	 */
	private String TvClass,TvChannel,ScrollText;
	/**
	 * Parallel arrays: TvClassID[i] names TvClassName[i], and TvChannelID[i] is the class ID
	 * owning TvChannelText[i]. For example, the line "3;11:News,12:Sport" gives TvChannelID "3"
	 * and TvChannelText "11:News\r\n12:Sport".
	 */
	private String[] TvClassID,TvClassName,TvChannelID,TvChannelText;
	private ProgressDialog UserDialog;
	private TextView textView1;
	private ListView listView1;
	private AutoScrollTextView stv;
	/**
	 * The handler, task and timer that hide the channel name overlay about five seconds after a
	 * successful play.
	 */
	private Handler mChannelNameHandler;
	private TimerTask mChannelNameTask;
	private Timer mChannelNameTimer;
	
	//Menu
	private final int MENU_POINT_0 = 0;
	private final int MENU_POINT_1 = 1;
	private final int MENU_POINT_2 = 2;
	private final int MENU_POINT_3 = 3;
	private final int MENU_DECODE_1 = 4;
	private final int MENU_DECODE_2 = 5;
	private final int MENU_COMB_0 = 6;
	private final int MENU_COMB_1 = 7;
	private final int MENU_SCROLL_1 = 8;
	private final int MENU_SCROLL_0 = 9;
    /**
     * Group IDs are also used as submenu item IDs, so onOptionsItemSelected can match USER_GROUP;
     * they must stay apart from the item IDs 0–9.
     */
    private final int MAIN_GROUP = 100;  
    private final int POINT_GROUP = 101; 
    private final int DECODE_GROUP = 102; 
    private final int COMB_GROUP = 103; 
    private final int SCROLL_GROUP = 104;  
    private final int USER_GROUP = 105;  
	
	//Player
	private HugoPlayer mPlayer;
	
	//Const
	static final String HUGOURL="http://api.tvservice.example/Tv/1.0.5/";
	
	/**
	 * The steps run in order: views are looked up before Init_TvList, which writes textView1 and
	 * listView1, and the ticker is set up before Init_Config, which starts or stops it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
				
		// TvClass and TvChannel must be present, since Init_TvList calls split on them; a missing
		// extra throws there.
		Intent intent=getIntent();
		TvMId =  intent.getStringExtra("TvMId");
		TvIsBuy = intent.getStringExtra("TvIsBuy");
		TvBuyTime = intent.getStringExtra("TvBuyTime");
		TvClass = intent.getStringExtra("TvClass");
		TvChannel = intent.getStringExtra("TvChannel");
		ScrollText = intent.getStringExtra("ScrollText");
		
		
		//Init_View
		FrameLayout flt1 =(FrameLayout)findViewById(R.id.frameLayout1);
		listView1 = (ListView)findViewById(R.id.listView1);
		textView1=(TextView)findViewById(R.id.textView1);
		Button btn1=(Button)findViewById(R.id.button1);
		Button btn2=(Button)findViewById(R.id.button2);
		
		
		
		//Init_Surface
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
		
		
		//Init_Res
		DisplayMetrics dMetrics= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// With a 1920 px wide screen, the list and panel get 480 px, the class label 240 px and
		// each button 120 px.
		int ScreenWIDTH=dMetrics.widthPixels;
		listView1.getLayoutParams().width=ScreenWIDTH/4;
		flt1.getLayoutParams().width=ScreenWIDTH/4;
		textView1.getLayoutParams().width=ScreenWIDTH/8;
		btn1.getLayoutParams().width=ScreenWIDTH/16;
		btn2.getLayoutParams().width=ScreenWIDTH/16;
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClassPrev();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClassNext();
			}
		});
		
		
		//Init_Scroll
		stv = (AutoScrollTextView)findViewById(R.id.ScrollTextView);
		stv.setBackgroundColor(android.graphics.Color.BLACK);
		stv.setText(ScrollText);
		stv.init(getWindowManager());
		
		
		//Init_Class
		Init_TvList();
		
		
		//Init Home Watcher
		mHomeWatcher = new HomeWatcher(this);  
		// Pressing Home releases the player so that playback stops in the background; onResume
		// builds a new one.
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {  
			@Override
			public void onHomePressed() {  
				//退出处理
				if(mPlayer != null)
				{
					mPlayer.release();
				}
			}  
			@Override
			public void onHomeLongPressed() {
				//退出处理
				if(mPlayer != null)
				{
					mPlayer.release();
				}
			}  
		});  
		mHomeWatcher.startWatch();
		// Set to 1 so that the onResume following onCreate does not start the watcher a second
		// time.
		HWerStatus=1;
		
		
		//Init Config
		if(HttpUtil.isWifi(this))
		{
			Init_Config(true);
		}
		else
		{
			Init_Config(false);
		}
	}
	/**
	 * Parses the Intent strings into the four arrays and shows the first class with its channels.
	 * Each TvClass entry needs a ':' or tplug[1] throws. A channel line without ';' gets empty
	 * channel text, and the commas in its channel part become CRLF, so each channel sits on its
	 * own "id:name" line.
	 */
	private void Init_TvList()
	{
		String NowClassId="";
		String[] temStr;

		temStr=TvClass.split(",");
		TvClassID=new String[temStr.length];
		TvClassName=new String[temStr.length];
		for(int i=0;i<temStr.length;i++)
		{
			String[] tplug=temStr[i].split(":");
			TvClassID[i]=tplug[0];
			TvClassName[i]=tplug[1];
		}
		
		temStr=TvChannel.split("\r\n");
		TvChannelID=new String[temStr.length];
		TvChannelText=new String[temStr.length];
		for(int i=0;i<temStr.length;i++)
		{
			String[] tplug=temStr[i].split(";");
			TvChannelID[i]=tplug[0];
			String te="";
			if(tplug.length==1)
			{
				te="";
			}
			else
			{
				te=tplug[1].replaceAll(",", "\r\n");
			}
			TvChannelText[i]=te;
		}

		// NowClassId is still the empty literal here, so the first class ID is always the starting
		// class; split returns at least one element, so TvClassID[0] exists.
		if (NowClassId=="")
		{
			NowClassId=TvClassID[0];
		}
		
		for (int i=0; i<TvClassID.length; i++) 
		{
			if(TvClassID[i].equals(NowClassId))
			{
				textView1.setText(TvClassName[i]);
			}
		}
		
		String ChannelText = "";
		// If several channel lines carry the same class ID, the last one wins; if none does, the
		// list is empty.
		for (int i=0; i<TvChannelID.length; i++) 
		{
			if(TvChannelID[i].equals(NowClassId))
			{
				ChannelText = TvChannelText[i];
			}
		}
		TvList_Change(ChannelText);
	}
	/**
	 * The config file holds the single encrypted line written by writeConfig, and only its first
	 * line is read. Reading stops at a value that can't be decrypted or parsed, and the rest keep
	 * their defaults.
	 */
	private void Init_Config(boolean AutoPlay)
	{
		//读取参数
		String path= Environment.getExternalStorageDirectory() + "/HugoTv/";
		// mkdir creates only the last directory level, under the external storage root.
		File p = new File(path);
		if(!p.exists())
		{
			p.mkdir();
		}
		String fileName="config.hjon";
		String filepath=path+fileName;
		File f=new File(filepath);
		// Without the file, every setting keeps its field default and auto-play is skipped below.
		if(f.exists())
		{
			String re="";
			try{
				InputStream instream = new FileInputStream(f); 
				if (instream != null) 
				{ 
					InputStreamReader inputreader = new InputStreamReader(instream); 
					BufferedReader buffreader = new BufferedReader(inputreader); 
					re="";
					re = buffreader.readLine();
					buffreader.close();
					instream.close();
				} 
				re = DESCoder.decrypt(re);
				TvPoint = Integer.parseInt(HttpUtil.HJON(re, "TvPoint"));
				TvScroll = Integer.parseInt(HttpUtil.HJON(re, "TvScroll"));
				TvName = HttpUtil.HJON(re, "TvName");
				TvUrl = HttpUtil.HJON(re, "TvUrl");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		//初始化播放器
		boolean isPlayerOK = resetmPlayer();
		
		//设置滚动显示
		if(TvScroll==1)
		{
			stv.startScroll();
			stv.setVisibility(View.VISIBLE);
		}
		else
		{
			stv.stopScroll();
			stv.setVisibility(View.GONE);
		}
		
		
		//自动播放
		if(f.exists()&&AutoPlay&&ClassChange(TvUrl))
		{
			//显示播放器
			SurfaceView sfv1 =(SurfaceView)findViewById(R.id.surfaceView1);
			FrameLayout flt1 =(FrameLayout)findViewById(R.id.frameLayout1);
			if (flt1.getVisibility() == View.VISIBLE)
			{
				flt1.setVisibility(View.GONE);
				sfv1.requestFocus();
			}
			if(isPlayerOK)
			{
				playChannel();
			}
		}
		
	}
	
	
	
	//频道列表操作
	private boolean ClassChange(String KeyWord) 
	{
		boolean r=false;
		
		// KeyWord is a channel ID, matched whole at the start of a "id:name" line; the class is
		// named by the line's class ID.
		for(int i=0;i<TvChannelText.length;i++)
		{
			// Prepending CRLF lets the first line match and stops a longer ID from matching. With
			// "\r\n11:News\r\n12:Sport" and KeyWord "12", the search for "\r\n12:" succeeds, while
			// KeyWord "2" would search for "\r\n2:" and fail.
			if (("\r\n"+TvChannelText[i]).indexOf("\r\n"+KeyWord+":")!=-1)
			{
				for (int j=0; j<TvClassID.length; j++)
				{
					if(TvClassID[j].equals(TvChannelID[i]))
					{
						textView1.setText(TvClassName[j]);
					}
				}
				TvList_Change(TvChannelText[i]);
				r=true;
				break;
			}
		}
		
		return r;
	}
	/**
	 * Finds the shown class by comparing the label with TvClassName (the first equal name counts)
	 * and steps back one; at the first class nothing changes. If the label matches no name,
	 * NowClassId stays "0" and the list shows class "0", or nothing if there is no such class.
	 */
	private void ClassPrev()
	{
		String NowClassId="0";
		for (int i=0; i<TvClassName.length; i++) 
		{
			if(TvClassName[i].equals(textView1.getText().toString()))
			{
				if(i==0)
				{
					return;
				}
				else
				{
					NowClassId=TvClassID[i-1];
					textView1.setText(TvClassName[i-1]);
					break;
				}
			}
		}
		String ChannelText = "";
		for (int i=0; i<TvChannelID.length; i++) 
		{
			if(TvChannelID[i].equals(NowClassId))
			{
				ChannelText = TvChannelText[i];
			}
		}
		TvList_Change(ChannelText);
	}
	/**
	 * Same as ClassPrev but steps forward, stopping at the last class.
	 */
	private void ClassNext()
	{
		String NowClassId="0";
		for (int i=0; i<TvClassName.length; i++) 
		{
			if(TvClassName[i].equals(textView1.getText().toString()))
			{
				if(i==TvClassName.length-1)
				{
					return;
				}
				else
				{
					NowClassId=TvClassID[i+1];
					textView1.setText(TvClassName[i+1]);
					break;
				}
			}
		}
		String ChannelText = "";
		for (int i=0; i<TvChannelID.length; i++) 
		{
			if(TvChannelID[i].equals(NowClassId))
			{
				ChannelText = TvChannelText[i];
			}
		}
		TvList_Change(ChannelText);
	}
	/**
	 * Builds a new adapter for each class shown. A click reads the title and ID back from the
	 * row's own views, then saves the config before playing, so the selection is stored even when
	 * playing fails. Focusing the list lets the D-pad move through it at once.
	 */
	private void TvList_Change(String ChannelText)
	{
		SimpleAdapter adapter = new SimpleAdapter(this, getData(ChannelText),
		R.layout.listitem,
		new String[] {"PIC","TITLE","ID"},
		new int[] {R.id.listitem_pic,R.id.listitem_title,R.id.listitem_id});
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				TextView textView_title = (TextView)view.findViewById(R.id.listitem_title);
		        TextView textView_id = (TextView)view.findViewById(R.id.listitem_id);
		        TvName=textView_title.getText().toString();
				TvUrl=textView_id.getText().toString();
				writeConfig();
				playChannel();
			}
		});
		listView1.requestFocus();
	}
	private void playChannel()
	{
		if(!TvUrl.equals(""))
		{
			if(!HttpUtil.isNetworkConnected(this))
			{
				Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A random t from 0 to 100000 makes each request URL differ.
				HttpUtil.get(MainActivity.HUGOURL+"PlayChannel?ChannelId="+TvUrl+"&Point="+TvPoint+"&t="+Math.round(Math.random()*100000),new AsyncHttpResponseHandler() {  
			        @Override    
			        public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {  
			        	Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			        }   
			        @Override    
			        public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {  
			            String response=HttpUtil.HOutput(responseBody);
			            // "NoLogin" in Info leads to Alert, whose only button exits the app; any
			            // other Info value is taken as the stream address.
			            if(HttpUtil.HJON(response, "Info").equals("NoLogin"))
			            {
			            	Alert("网络登入超时");
						}
			            else
		            	{
		            		// A name overlay still pending from an earlier play is cancelled so
		            		// that its timer cannot hide the new name early.
		            		if(mChannelNameTimer!=null)
							{
								mChannelNameTimer.cancel();
								mChannelNameTimer=null;
								mChannelNameTask.cancel();
								mChannelNameTask=null;
							}
			            	TextView cnv = (TextView)findViewById(R.id.ChannelNameView);
			            	cnv.setText(TvName);
			            	if(cnv.getVisibility() == View.GONE)
							{
			            		cnv.setVisibility(View.VISIBLE);
							}
			            	
			            	// new Handler() binds to the looper of the thread running onSuccess;
			            	// the TimerTask runs on the Timer's own thread and posts through this
			            	// handler, so the view is hidden on that looper's thread.
			            	mChannelNameHandler = new Handler()
			    			{
			    				@Override
			    				public void handleMessage(Message msg) 
			    				{   
			    					switch (msg.what)
			    					{   
			    						case 1:   
			    							if(mChannelNameTimer!=null)
			    							{
			    								mChannelNameTimer.cancel();
			    								mChannelNameTimer=null;
			    								mChannelNameTask.cancel();
			    								mChannelNameTask=null;
			    							}
			    							
			    							TextView cnv = (TextView)findViewById(R.id.ChannelNameView);
			    							cnv.setVisibility(View.GONE);
			    							
			    							break;
			    						default:   
			    							break;   
			    					}   
			    					super.handleMessage(msg);   
			    				}   
			    			};   
			    			
			    			mChannelNameTask = new TimerTask()
			    			{ 
			    				@Override
			    				public void run()
			    				{   
			    					Message message = new Message();      
			    					message.what = 1;      
			    					mChannelNameHandler.sendMessage(message); 
			    				}   
			    			};
			    			
			    			mChannelNameTimer = new Timer();   
			    			// The first tick comes after 5000 ms; the handler cancels the timer on
			    			// that tick, so the overlay shows the name once, for about five
			    			// seconds.
			    			mChannelNameTimer.schedule(mChannelNameTask, 5000, 5000);
			            	
			            	mPlayer.play(HttpUtil.HJON(response, "Info"));
		            	}
			        }  
			    });
			}
		}
	}
	/**
	 * Turns CRLF-separated "id:name" lines into rows for the adapter, all with the same picture.
	 * "11:News" gives ID "11" and TITLE "News". A line without ':' throws, and a name holding a
	 * further ':' keeps only its part before that colon.
	 */
	private List<Map<String,Object>> getData(String ChannelText)
	{
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		if (ChannelText!="")
		{
			String[] temStr;
			//频道列表转义
			if(ChannelText.indexOf("\r\n")!=-1)
			{
				temStr=ChannelText.split("\r\n");
			}
			else
			{
				temStr=new String[]{ChannelText};
			}
			for(int i=0;i<temStr.length;i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				String[] tplug=temStr[i].split(":");
				map.put("PIC", R.drawable.channelpic);
				map.put("TITLE", tplug[1]);
				map.put("ID", tplug[0]);
				list.add(map);
			}
		}
		
		return list;
	}
	
	
	//设置菜单
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {  
		   
		//设置菜单
		SubMenu sub_0=menu.addSubMenu(MAIN_GROUP,POINT_GROUP, 0, "切换节点");
		MenuItem subItem_0_0 = sub_0.add(POINT_GROUP,MENU_POINT_0,0,"自动");
		MenuItem subItem_0_1 = sub_0.add(POINT_GROUP,MENU_POINT_1,0,"节点1");
		MenuItem subItem_0_2 = sub_0.add(POINT_GROUP,MENU_POINT_2,0,"节点2");
		MenuItem subItem_0_3 = sub_0.add(POINT_GROUP,MENU_POINT_3,0,"节点3");
		// Each group is exclusive-checkable and marks the current value; a TvPoint outside 0–3
		// leaves no node marked.
		if(TvPoint==0)
		{
			subItem_0_0.setChecked(true);
		}
		else if(TvPoint==1)
		{
			subItem_0_1.setChecked(true);
		}
		else if(TvPoint==2)
		{
			subItem_0_2.setChecked(true);
		}
		else if(TvPoint==3)
		{
			subItem_0_3.setChecked(true);
		}
		sub_0.setGroupCheckable(POINT_GROUP, true, true);
		
		SubMenu sub_5=menu.addSubMenu(MAIN_GROUP,DECODE_GROUP, 0, "解码方式");
		MenuItem subItem_5_0 = sub_5.add(DECODE_GROUP,MENU_DECODE_1,0,"软解");
		MenuItem subItem_5_1 = sub_5.add(DECODE_GROUP,MENU_DECODE_2,0,"硬解");
		if(TvDecode==1)
		{
			subItem_5_0.setChecked(true);
		}
		else if(TvDecode==2)
		{
			subItem_5_1.setChecked(true);	
		}
		sub_5.setGroupCheckable(DECODE_GROUP, true, true);

		SubMenu sub_1=menu.addSubMenu(MAIN_GROUP,COMB_GROUP, 0, "兼容模式");
		MenuItem subItem_1_0 = sub_1.add(COMB_GROUP,MENU_COMB_0,0,"关闭");
		MenuItem subItem_1_1 = sub_1.add(COMB_GROUP,MENU_COMB_1,0,"开启");
		if(TvComb==0)
		{
			subItem_1_0.setChecked(true);
		}
		else if(TvComb==1)
		{
			subItem_1_1.setChecked(true);
		}
		sub_1.setGroupCheckable(COMB_GROUP, true, true);
		
		
		SubMenu sub_2=menu.addSubMenu(MAIN_GROUP,SCROLL_GROUP, 0, "滚动信息");
		MenuItem subItem_2_1 = sub_2.add(SCROLL_GROUP,MENU_SCROLL_1,0,"开启");
		MenuItem subItem_2_0 = sub_2.add(SCROLL_GROUP,MENU_SCROLL_0,0,"关闭");
		if(TvScroll==1)
		{
			subItem_2_1.setChecked(true);
		}
		else if(TvScroll==0)
		{
			subItem_2_0.setChecked(true);
		}
		sub_2.setGroupCheckable(SCROLL_GROUP, true, true);
		
		
	    // Has no items of its own; selecting it arrives as USER_GROUP and opens the user
	    // information dialog.
	    menu.addSubMenu(MAIN_GROUP,USER_GROUP, 0, "用户信息");

		return super.onCreateOptionsMenu(menu);  
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    // Submenu headers 100–104 match no case but still reach writeConfig.
	    switch(item.getItemId())
	    {
	    // Changing node replays with the new Point and keeps the existing player.
	    case MENU_POINT_0:
	    	if (TvPoint!=0) 
	    	{
	    		TvPoint=0;
		    	item.setChecked(true);
		    	playChannel();
			}
			break;
	    case MENU_POINT_1:
	    	if (TvPoint!=1) 
	    	{
	    		TvPoint=1;
		    	item.setChecked(true);
		    	playChannel();
			}
	    	break;
		case MENU_POINT_2:
			if (TvPoint!=2)
			{
				TvPoint=2;
				item.setChecked(true);
		    	playChannel();
			}
			break;
		case MENU_POINT_3:
			if (TvPoint!=3)
			{
				TvPoint=3;
				item.setChecked(true);
		    	playChannel();
			}
			break;
			
		// Changing decoder or compatibility rebuilds the player and replays only if Init
		// succeeded.
		case MENU_DECODE_1:
			if (TvDecode!=1) 
			{
				TvDecode=1;
				item.setChecked(true);
				if(resetmPlayer())
				{
					playChannel();
				}
			}
			break;
		case MENU_DECODE_2:
			if (TvDecode!=2)
			{
				TvDecode=2;
				item.setChecked(true);
				if(resetmPlayer())
				{
					playChannel();
				}
			}
			break;
			
		case MENU_COMB_0:
			if (TvComb!=0) 
			{
				TvComb=0;
				item.setChecked(true);
				if(resetmPlayer())
				{
					playChannel();
				}
			}
			break;
		case MENU_COMB_1:
			if (TvComb!=1)
			{
				TvComb=1;
				item.setChecked(true);
				if(resetmPlayer())
				{
					playChannel();
				}
			}
			break;
		
		case MENU_SCROLL_1:
			if (TvScroll!=1) 
			{
				TvScroll=1;
				item.setChecked(true);
				stv.startScroll();
				stv.setVisibility(View.VISIBLE);
			}
			break;
			
		case MENU_SCROLL_0:
			if (TvScroll!=0)
			{
				TvScroll=0;
				item.setChecked(true);
				stv.stopScroll();
				stv.setVisibility(View.GONE);
			}
			break;
				
		// Fetches the total play time and shows it together with the type, machine code and
		// remaining days taken from the Intent.
		case USER_GROUP:
			UserDialog = new ProgressDialog(this);
			UserDialog.setTitle("获取数据中...");
			UserDialog.show();
			HttpUtil.get(MainActivity.HUGOURL+"GetPlayTime?t="+Math.round(Math.random()*100000),new AsyncHttpResponseHandler() {  
		        @Override    
		        public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {  
		        	UserDialog.dismiss();
		        	Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
		        }   
		        @Override    
		        public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {  
		            UserDialog.dismiss();
		            String response=HttpUtil.HOutput(responseBody);
		            if(HttpUtil.HJON(response, "Info").equals("NoLogin"))
		            {
		            	Alert("网络登入超时");
					}
		            else
	            	{
		            	AlertDialog.Builder UserBuilder = new AlertDialog.Builder(MainActivity.this);	
				    	UserBuilder.setTitle("用户信息");
				    	UserBuilder.setMessage("类型："+TvIsBuy+"\n机器码："+TvMId+"\n总播放时长："+HttpUtil.HJON(response, "Info")+"分钟\n服务剩余"+TvBuyTime+"天");
				    	UserBuilder.setCancelable(false);
				    	UserBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						UserBuilder.setPositiveButton("确定",null);   		  
						UserBuilder.show();
	            	}
		        }  
		    });		
			break;		
	    }

	    // Runs after every selection, including unchanged values and USER_GROUP.
	    writeConfig();
	
		return true;
	}
	
	
	//Config
	public void writeConfig()
	{
		String path= Environment.getExternalStorageDirectory() + "/HugoTv/";
		File p = new File(path);
		if(!p.exists())
		{
			p.mkdir();
		}
		String fileName="config.hjon";
		String filepath=path+fileName;
		File f=new File(filepath);
		try{
			FileOutputStream fout = new FileOutputStream(f); 
			String te="TvPoint:"+TvPoint+",TvScroll:"+TvScroll+",TvName:"+TvName+",TvUrl:"+TvUrl;
			// The encrypted string is written with the platform default charset and no line
			// ending.
			byte[] bytes = DESCoder.encrypt(te).getBytes();
			fout.write(bytes);
			fout.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Maps TvDecode and TvComb to the two Init flags; a value other than 1/2 or 0/1 leaves its
	 * flag false. The old player is released before the new one is made, so only one player uses
	 * the surface. The boolean returned is Init's result, and callers play only on true.
	 */
	public boolean resetmPlayer()
	{
		boolean HWDecoder=false;
		boolean Comb=false;
		
		if (TvDecode==1) 
		{
			HWDecoder=false;
		}
		else if (TvDecode==2)
		{
			HWDecoder=true;
		}
		if (TvComb==0) 
		{
			Comb=false;
		}
		else if (TvComb==1)
		{
			Comb=true;
		}
		
		SurfaceView sfv1 =(SurfaceView)findViewById(R.id.surfaceView1);
		if(mPlayer != null)
		{
			mPlayer.release();
    		mPlayer=null;
		}
		mPlayer=new HugoPlayer();
		
		return mPlayer.Init(this,sfv1,HWDecoder,Comb);
	}
	
	//KeyBoard EVENT
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {  
		 return super.onKeyUp(keyCode, event);  
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // With the panel shown, left and right page classes; with it hidden, centre or Enter
		 // brings it back. The key still goes to super, so the focused list keeps its normal D-pad
		 // handling.
		 FrameLayout flt1 =(FrameLayout)findViewById(R.id.frameLayout1);
		 if (flt1.getVisibility() == View.VISIBLE)
		 {
			 switch (keyCode)
			 {
			 case KeyEvent.KEYCODE_DPAD_LEFT:
				 ClassPrev();
				 break;
			 case KeyEvent.KEYCODE_DPAD_RIGHT:
				 ClassNext();
				 break;
			 default:
				 break;
			 } 
		 }
		 else
		 {
			 switch (keyCode)
			 {
			 case KeyEvent.KEYCODE_DPAD_CENTER:
				 flt1.setVisibility(View.VISIBLE);
				 listView1.requestFocus();
				 break;
				 
			 case KeyEvent.KEYCODE_ENTER:
				 flt1.setVisibility(View.VISIBLE);
				 listView1.requestFocus();
				 break;
				 
			 default:
				 break;
			 } 
		 }
		 
		 return super.onKeyDown(keyCode, event);
	}
	
	
	//Touch.event
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only touches that no view consumed reach here; they reopen a hidden panel.
		FrameLayout flt1 =(FrameLayout)findViewById(R.id.frameLayout1);
		 if (flt1.getVisibility() == View.GONE)
		 {
			 flt1.setVisibility(View.VISIBLE);
			 listView1.requestFocus();
		 }
		 
		 return super.onTouchEvent(event);
	}
	
	
	//Back
	@Override
	public void onBackPressed()
	{
		SurfaceView sfv1 =(SurfaceView)findViewById(R.id.surfaceView1);
		FrameLayout flt1 =(FrameLayout)findViewById(R.id.frameLayout1);
		// A first Back hides the panel and gives focus to the video; with the panel already
		// hidden, Back asks before exiting.
		if (flt1.getVisibility() == View.VISIBLE)
		{
			flt1.setVisibility(View.GONE);
			sfv1.requestFocus();
		}
		else
		{
			new AlertDialog.Builder(this).setTitle("确认退出HugoTv？")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() 
			{  
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MainActivity.this.finish();
					// System.exit ends the whole process after finish.
					System.exit(0);
				}
			})
			.setNegativeButton("返回",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			}).show();  
		}
	}
	
	
	//Home
	@Override
	protected void onPause() {
	    // The watcher is stopped here and restarted in onResume, using HWerStatus to know when.
	    super.onPause();
	    mHomeWatcher.stopWatch();
	    HWerStatus=0;
	}
	@Override
	 protected void onResume() {
	   super.onResume();
	   // HWerStatus is 0 only after onPause, so the first onResume after onCreate does not start
	   // the watcher a second time. The player, released by Home or a lost surface, is rebuilt;
	   // it replays only on Wifi.
	   if (HWerStatus==0)
	   {
		   mHomeWatcher.startWatch();
		   HWerStatus=1;
		   boolean isPlayerOK = resetmPlayer();
		   if(HttpUtil.isWifi(this))
		   {
			   if(isPlayerOK)
			   {
				   playChannel();
			   }
		   }
	   }
	}
	
	//Tool
	public void Alert(String title)
	{
		AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(MainActivity.this);	
		AlertBuilder.setTitle(title);
		AlertBuilder.setCancelable(false);
		AlertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertBuilder.setPositiveButton("确定", 
				new DialogInterface.OnClickListener(){  
		         @Override
		         public void onClick(DialogInterface dialog, int which){
		             MainActivity.this.finish();
		             System.exit(0);
		         }});
		AlertBuilder.show();
	}
	
	//Player On_Event Handle	
	private static Timer HPOE_mTimer;
	private static Handler HPOE_mHandler;   
	private static TimerTask HPOE_mTask;
	private static Timer HPOE_mUpdateTimer;
	private static Handler HPOE_mUpdateHandler;   
	private static TimerTask HPOE_mUpdateTask;
	private static ImageView HPOE_plv;
	private static int HPOE_plvBuf;
	private static Activity HPOE_mAct;
	
	public static void HPOE_Init(Activity mCtx)
	{
		HPOE_mAct=mCtx;
		HPOE_plv = (ImageView)HPOE_mAct.findViewById(R.id.PlayerLoadingView);
	}
	/**
	 * Called as playback starts: it stops both timers, shows frame 1 and then changes frame every
	 * 50 ms.
	 */
	public static void HPOE_OnPlay()
	{
		//停止计时器
		if(HPOE_mTimer!=null)
		{
			HPOE_mTimer.cancel();
			HPOE_mTimer=null;
			HPOE_mTask.cancel();
			HPOE_mTask=null;
		}
		
		if(HPOE_mUpdateTimer!=null)
		{
			HPOE_mUpdateTimer.cancel();
			HPOE_mUpdateTimer=null;
			HPOE_mUpdateTask.cancel();
			HPOE_mUpdateTask=null;
		}
		
		HPOE_plv.setVisibility(View.VISIBLE);
		HPOE_plv.setImageResource(R.drawable.live_control_main_bufgif_1);
		HPOE_plvBuf=0;
		
		HPOE_mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{   
				switch (msg.what)
				{   
					case 1:  
					{
						// HPOE_plvBuf runs 1 to 21: at 21 it resets to 0 and is then incremented
						// to 1, so one full cycle takes 21 × 50 = 1050 ms.
						if (HPOE_plvBuf==21)
						{
							HPOE_plvBuf=0;
						}
						HPOE_plvBuf++;
						
						Resources res=HPOE_mAct.getResources(); 
						// Frames are looked up by resource name, so drawables
						// live_control_main_bufgif_1 to _21 must exist.
						HPOE_plv.setImageResource(res.getIdentifier("live_control_main_bufgif_"+HPOE_plvBuf, 
								"drawable", HPOE_mAct.getPackageName()));
					}
					break;
						
					default:   
						break;   
				}   
				super.handleMessage(msg);   
			}   
		};
		
		HPOE_mTask = new TimerTask()
		{ 
			@Override
			public void run()
			{   
				Message message = new Message();      
				message.what = 1;      
				HPOE_mHandler.sendMessage(message); 
			}   
		};
		
		HPOE_mTimer = new Timer();   
		HPOE_mTimer.schedule(HPOE_mTask, 0, 50);	
	}
	/**
	 * Called once video is playing: it hides the animation, stops both timers and starts the
	 * update timer, which fires first after 5000 ms and then every 60000 ms.
	 */
	public static void HPOE_OnPlayBack()
	{
		//隐藏等待动画
		HPOE_plv.setVisibility(View.GONE);
		if(HPOE_mTimer!=null)
		{
			HPOE_mTimer.cancel();
			HPOE_mTimer=null;
			HPOE_mTask.cancel();
			HPOE_mTask=null;
		}
		if(HPOE_mUpdateTimer!=null)
		{
			HPOE_mUpdateTimer.cancel();
			HPOE_mUpdateTimer=null;
			HPOE_mUpdateTask.cancel();
			HPOE_mUpdateTask=null;
		}
		
		//定时获取更新信息
		HPOE_mUpdateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{   
				switch (msg.what)
				{   
					case 1:  
					{
						DoUpdate();
					}
					break;
						
					default:   
						break;   
				}   
				super.handleMessage(msg);   
			}   
		};
		
		HPOE_mUpdateTask = new TimerTask()
		{ 
			@Override
			public void run()
			{   
				Message message1 = new Message();      
				message1.what = 1;      
				HPOE_mUpdateHandler.sendMessage(message1); 
			}   
		};

		HPOE_mUpdateTimer = new Timer();   
		HPOE_mUpdateTimer.schedule(HPOE_mUpdateTask, 5000, 60000);
	}
	/**
	 * Stops both timers, hides the animation and tells the user the address could not be played.
	 */
	public static void HPOE_OnError()
	{
		//停止计时器
		if(HPOE_mTimer!=null)
		{
			HPOE_mTimer.cancel();
			HPOE_mTimer=null;
			HPOE_mTask.cancel();
			HPOE_mTask=null;
		}
		if(HPOE_mUpdateTimer!=null)
		{
			HPOE_mUpdateTimer.cancel();
			HPOE_mUpdateTimer=null;
			HPOE_mUpdateTask.cancel();
			HPOE_mUpdateTask=null;
		}
		
		//隐藏等待动画
		HPOE_plv.setVisibility(View.GONE);
		
		//ShowError
		Toast.makeText(HPOE_mAct.getApplicationContext(), "无法播放地址，请重试", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Sends a GetUpdate request with a random t, like the other requests; neither callback acts on
	 * the reply.
	 */
	private static void DoUpdate()
	{
		HttpUtil.get(MainActivity.HUGOURL+"GetUpdate?t="+Math.round(Math.random()*100000),new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			}
		});
	}
}
