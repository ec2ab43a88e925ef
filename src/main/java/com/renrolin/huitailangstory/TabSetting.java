/*
 * Builds the settings tab. It holds toggles for offline proxy, auto play, random play, media
 * server and debug, and each toggle saves its value through Utility or the shared StoryApplication
 * as soon as it changes. It also shows how large the offline folder is, and clears that folder
 * after the user confirms. It renders a menu from stored JSON into views built in code, with a
 * "new" marker on entries the user has not opened. onCreate finds the views, loads the server host
 * arrays and builds the menu; each onResume detaches the listeners, restores the controls through
 * bindData (which attaches them again) and refreshes the size label. BindMenu and the row click
 * handlers share a saved, comma-terminated list of menu ids the user has seen.
 */
package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pp.sdk.WindPPUtil;
import com.renrolin.huitailangstory.model.Menu;
import com.renrolin.huitailangstory.util.FileUtils;
import com.renrolin.huitailangstory.util.Utility;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TabSetting extends Activity implements View.OnClickListener {
    /**
     * Shared application object. It supplies and stores the media server host, the proxy state,
     * the version, the debug flag and the player engine whose playlist follows the play-mode
     * choice.
     */
    private StoryApplication app;
    private CheckBox chkOffLine;
    private CheckBox chkAutoPlay;
    private RadioGroup rdoServers;
    private RadioGroup rdoPlayModes;

    private LinearLayout pnlClearCache, pnlVersion, pnlShare, pnlAbout;
    private Button btnBack;

    /**
     * Parallel arrays loaded in onCreate. Index 0 is the main server, 1 matches rdoChinaNet and 2
     * matches rdoUnicom, so bindData and the server listener need at least three entries in each
     * array.
     */
    private String[] arrMediaServerHostText = null;
    private String[] arrMediaServerHostValue = null;

    private long exitTime = 0;

    /**
     * Receives the menu title and panel that AddMenu builds. Only BindMenu makes it visible, and
     * only when a stored menu exists.
     */
    private LinearLayout LinearLayoutMenu;
    private TextView labVersion;
    private TextView labAbout;
    private TextView labFileSize;
    private CheckBox chkDebug;
    private ImageView btnNewIco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabsetting);

        app = StoryApplication.getInstance();

        initView();

        // Loaded after initView but before onResume runs bindData, which indexes these arrays.
        arrMediaServerHostText = getResources().getStringArray(
                R.array.HttpServerText);
        arrMediaServerHostValue = getResources().getStringArray(
                R.array.HttpServerValue);

        BindMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the WindPPUtil dialog instead of finishing the activity.
        // Every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WindPPUtil.dialog(this,R.drawable.ic_launcher);
            return true;
        }

        return false;
    }

    private void initView() {
        btnBack = (Button) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.GONE);//hide

        ImageView btnBird = (ImageView) this.findViewById(R.id.btnBird);
        // The bird image is an animation resource, and the cast on the next line assumes it
        // inflates to an AnimationDrawable.
        btnBird
                .setImageResource(R.anim.birdmove);
        ((AnimationDrawable) btnBird.getDrawable()).start();
        
        ((ImageView) this.findViewById(R.id.w_p1)).setImageResource(R.drawable.w_p);
        
        rdoServers = (RadioGroup) this.findViewById(R.id.rdoServers);
        chkOffLine = (CheckBox) this.findViewById(R.id.chkOffLine);
        chkAutoPlay = (CheckBox) this.findViewById(R.id.chkAutoPlay);
        rdoPlayModes = (RadioGroup) this.findViewById(R.id.rdoPlayModes);

        pnlClearCache = (LinearLayout) this.findViewById(R.id.pnlClearCache);
        pnlClearCache.setOnClickListener(this);

        pnlShare = (LinearLayout) this.findViewById(R.id.pnlShare);
        pnlShare.setOnClickListener(this);
        
        pnlVersion = (LinearLayout) this.findViewById(R.id.pnlVersion);
        pnlVersion.setOnClickListener(this);
        labVersion = (TextView) this.findViewById(R.id.labVersion);

        pnlAbout = (LinearLayout) this.findViewById(R.id.pnlAbout);
        pnlAbout.setOnClickListener(this);

        chkDebug = (CheckBox) this.findViewById(R.id.chkDebug);

        LinearLayoutMenu = (LinearLayout) this
                .findViewById(R.id.LinearLayoutMenu);

        labAbout = (TextView) this.findViewById(R.id.TextView10);
        // A saved about text replaces the layout's text only when it is non-empty; otherwise the
        // layout's own text stays.
        if (Utility.getAboutAus(this).length() > 0) {
            labAbout.setText(Utility.getAboutAus(this));
        }
        
        labFileSize = (TextView) this.findViewById(R.id.TextView13);
        BindFileSize();

        // 版本更新提示
        btnNewIco = (ImageView) this.findViewById(R.id.btnNewIco);
        // The update flag is stored as a string, so only the exact value "true" shows the marker.
        if (Utility.getUpdated(this).equals("true")) {
            btnNewIco.setVisibility(View.VISIBLE);
        } else {
            btnNewIco.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the size of Utility.APP_DIR into the clear-cache label, formatted with at most two
     * decimals (3.14159 becomes 3.14, 2.0 becomes 2). Any exception is swallowed and the label
     * keeps its previous text. One example is the exception getFolderSize throws when the folder
     * cannot be listed.
     */
    void BindFileSize(){
    	try{
	        File f = new File(Utility.APP_DIR);
	        double FolderSize = getFolderSize(f);
	        if(FolderSize>0)
	        {
	            DecimalFormat df = new DecimalFormat("#.##");
	        	labFileSize.setText("清空离线文件(" + df.format(FolderSize) + "MB)");
	        }else{
	        	labFileSize.setText("清空离线文件(0MB)");
	        }
    	}catch(Exception ex){
    		
    	}
    	
    }

    // Total size of a directory tree in MB
    public static double getFolderSize(File file){  
        double size = 0;  
        // listFiles returns null when the path is not a readable directory, and then the loop
        // throws; BindFileSize catches that.
        File[]  fileList = file.listFiles();  
        for (int i = 0; i < fileList.length; i++){  
             
            // 如果下面还有文件  
            if (fileList[i].isDirectory())
            {  
                // The recursive call returns megabytes, so it is multiplied back to bytes before
                // adding. For example, a 524288-byte file plus a subfolder holding 1048576 bytes
                // gives (524288 + 1.0 × 1048576) / 1048576 = 1.5.
                size = size + getFolderSize( fileList[i]) * 1048576;  
            }else{  
                size = size + fileList[i].length();  
            }  
        }  
        return size/1048576;  
    }  
      
    /**
     * Reads the stored menu JSON: an object with MainTitle and a SubMenu array whose entries carry
     * Name, Info, Url and Id. It builds Menu objects in array order and hands them to AddMenu.
     * Nothing is shown when the stored string is empty, and a ParseException is printed and leaves
     * the menu unbuilt.
     */
    void BindMenu() {
        String MenuList = Utility.getMenuList(TabSetting.this);
        if (MenuList.length() > 0) {
            LinearLayoutMenu.setVisibility(View.VISIBLE);
            try {
                JSONObject jsonObj = (JSONObject) new JSONParser()
                        .parse(MenuList);
                int i = 0;
                String MainTitle = jsonObj.get("MainTitle").toString();
                JSONArray arr = (JSONArray) jsonObj.get("SubMenu");
                List<Menu> list = new ArrayList<Menu>();
                // The seen-id list is rebuilt here so it keeps only ids still present in the menu.
                // For stored "3,7," and menu ids 3 and 5, the saved result is "3,".
                String showNewsIco = "";
                while (i < arr.size()) {
                    jsonObj = (JSONObject) arr.get(i);
                    Menu menu = new Menu();
                    menu.Name = jsonObj.get("Name").toString();
                    menu.Info = jsonObj.get("Info").toString();
                    menu.Url = jsonObj.get("Url").toString();
                    menu.Id = jsonObj.get("Id").toString();
                    list.add(menu);
                    i++;
                    if (Utility.getShowNewsIco(TabSetting.this).indexOf(
                            menu.Id + ",") >= 0) {
                        showNewsIco += menu.Id + ",";
                    }
                }
                // Saved before AddMenu runs, because AddSubMenu reads this list to decide which
                // rows get the new marker.
                Utility.setShowNewsIco(TabSetting.this, showNewsIco);
                AddMenu(MainTitle, list);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a title label and a panel to LinearLayoutMenu, then adds one row per Menu into the
     * panel. Each call appends another copy; BindMenu calls it and runs only from onCreate.
     */
    private void AddMenu(String title, List<Menu> chlist) {
        // ------------顶部的标题----------------------------------
        LinearLayout pnl = LinearLayoutMenu;
        TextView label = new TextView(TabSetting.this);
        ViewGroup.LayoutParams labparma1 = new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labparma1);
        label.setTextColor(Color.parseColor("#673401"));
        label.setText(title);
        label.setTextSize(20);
        LinearLayout.LayoutParams labparma = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labparma.topMargin = 10;
        label.setLayoutParams(labparma);
        label.setPadding(5, 5, 5, 5);
        pnl.addView(label);

        // --------------------子项----------------------------------
        LinearLayout box = new LinearLayout(TabSetting.this);
        LinearLayout.LayoutParams boxparams1 = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        boxparams1.topMargin = 5;
        box.setOrientation(LinearLayout.VERTICAL);

        box.setBackgroundResource(R.drawable.bg_panel);
        box.setLayoutParams(boxparams1);
        box.setPadding(0, 10, 0, 15);
        pnl.addView(box);

        for (Menu ch : chlist) {
            // isEnd depends only on the list size. It is false for a one-entry list and true for
            // every entry otherwise, so with two or more entries each row, the last one included,
            // gets a separator.
            if (chlist.size() - 1 == 0) {
                AddSubMenu(box, ch, false);
            } else {
                AddSubMenu(box, ch, true);
            }
        }
    }

    /**
     * Builds one clickable row inside parentbox. The row holds a horizontal line with the name
     * and, for ids not yet seen, a new-marker image tagged with the id. The info text sits below,
     * and when isEnd is true a 2-pixel separator follows the row.
     */
    private void AddSubMenu(final LinearLayout parentbox, Menu chan,
            boolean isEnd) {
        final String url = chan.Url;
        LinearLayout box = new LinearLayout(TabSetting.this);
        LinearLayout.LayoutParams boxparams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        boxparams.leftMargin = 5;
        boxparams.rightMargin = 5;
        box.setOrientation(LinearLayout.VERTICAL);

        box.setBackgroundResource(R.drawable.bg_list_item);
        box.setClickable(true);
        box.setFocusable(true);
        box.setLayoutParams(boxparams);
        box.setPadding(15, 20, 15, 10);
        final String pid = chan.Id;
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a click whose id is not yet in the seen list, the id is appended and the
                // marker is hidden. The marker is found by tag inside parentbox; findViewWithTag
                // compares with equals, so the String id matches the tag set further down.
                if (Utility.getShowNewsIco(TabSetting.this).indexOf(pid + ",") < 0) {
                    Utility.setShowNewsIco(TabSetting.this,
                            Utility.getShowNewsIco(TabSetting.this) + pid
                                    + ",");
                    ImageView ico = (ImageView) parentbox
                            .findViewWithTag(pid);
                    ico.setVisibility(View.GONE);
                }
                // Every click, first or later, opens WebBrower with the row's Url under the "url"
                // extra.
                Intent intent = new Intent(TabSetting.this, WebBrower.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        parentbox.addView(box);

        LinearLayout box1 = new LinearLayout(TabSetting.this);
        LinearLayout.LayoutParams boxparams1 = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        box1.setGravity(Gravity.CENTER_VERTICAL);
        box1.setOrientation(LinearLayout.HORIZONTAL);
        box1.setLayoutParams(boxparams1);
        box.addView(box1);

        TextView label = new TextView(TabSetting.this);
        LinearLayout.LayoutParams labparma = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labparma);
        label.setText(chan.Name);
        label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        box1.addView(label);

        if (Utility.getShowNewsIco(TabSetting.this).indexOf(chan.Id + ",") < 0) {
            // "new" marker icon, tagged with the menu id
            ImageView b = new ImageView(TabSetting.this);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = 10;

            b.setScaleType(ImageView.ScaleType.CENTER_CROP);

            b.setLayoutParams(param);
            // This tag is how the click handler above finds the marker to hide.
            b.setTag(chan.Id);
            b.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.icon_new_b));
            box1.addView(b);
        }

        TextView labInfo = new TextView(TabSetting.this);
        LinearLayout.LayoutParams labparma1 = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labparma1.topMargin = 5;
        labInfo.setLayoutParams(labparma1);
        labInfo.setText(chan.Info);
        labInfo.setTextSize(12);
        labInfo.setTextColor(Color.parseColor("#c2c2c2"));
        box.addView(labInfo);

        if (isEnd) {
            LinearLayout line1 = new LinearLayout(TabSetting.this);
            LinearLayout.LayoutParams labparma2 = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2);
            labparma2.leftMargin = 2;
            labparma2.rightMargin = 2;
            line1.setBackgroundColor(Color.parseColor("#E0CCB3"));
            line1.setLayoutParams(labparma2);
            parentbox.addView(line1);
        }
    }

    /**
     * Copies saved settings into the controls and only then attaches their listeners, so restoring
     * a value does not itself trigger a save. onResume clears the listeners first because this
     * method runs on every resume.
     */
    private void bindData() {
        String mediaServerHost = app.getMediaServerHost();

        // Main server and random mode are restored before the listeners exist. A host that matches
        // none of the three values leaves the radio group unchanged.
        if (mediaServerHost.equals(arrMediaServerHostValue[0])) {
            this.rdoServers.check(R.id.rdoMainServer);
        }
        labVersion.setText("当前版本： " + app.getVersion());
        chkOffLine.setChecked(app.useProxy());
        chkAutoPlay.setChecked(Utility.getAutoPlay(this));
        chkDebug.setChecked(Utility.debug);

        if (Utility.getRandPlayMode(this)) {
            this.rdoPlayModes.check(R.id.rdoRandom);
        }

        this.chkOffLine
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {

                        // One intent serves both cases; only its action differs between starting
                        // and stopping the proxy in PlayerService.
                        Intent intent = new Intent(TabSetting.this,
                                PlayerService.class);

                        if (isChecked) {
                            // Without a writable SD card the box is unticked again and this
                            // returns early. The setting is not saved as on.
                            if (!Utility.getSDCanWrite()) {
                                Utility.showToast(TabSetting.this,
                                        "当前SD卡不可用，无法启用离线模式", Toast.LENGTH_LONG);
                                buttonView.setChecked(false);
                                return;
                            }

                            intent.setAction(PlayerService.ACTION_START_PROXY);
                        } else {
                            intent.setAction(PlayerService.ACTION_STOP_PROXY);
                        }

                        // save the status
                        Utility.setEnableOffLine(TabSetting.this, isChecked);
                          
                        TabSetting.this.startService(intent);
                    }
                });
        this.chkAutoPlay
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        Utility.setAutoPlay(TabSetting.this, isChecked);
                    }
                });

        this.rdoPlayModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdoRandom) {
                    Utility.setRandPlayMode(TabSetting.this, true);

                    // Also switches a live playlist when the engine and its playlist exist, so the
                    // current queue follows the new mode at once.
                    if (app.getPlayerEngineInterface() != null && app.getPlayerEngineInterface().getPlaylist() != null) {
                        app.getPlayerEngineInterface().getPlaylist().setRandomPlay(true);
                    }
                } else {
                    Utility.setRandPlayMode(TabSetting.this, false);

                    if (app.getPlayerEngineInterface() != null && app.getPlayerEngineInterface().getPlaylist() != null) {
                        app.getPlayerEngineInterface().getPlaylist().setRandomPlay(false);
                    }
                }
            }
        });

        this.rdoServers
        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group,
                    int checkedId) {
                // Any id other than the two named ones, the main-server button included, selects
                // index 0.
                if (checkedId == R.id.rdoChinaNet) {
                    app.setMediaServerHost(arrMediaServerHostValue[1]);
                } else if (checkedId == R.id.rdoUnicom) {
                    app.setMediaServerHost(arrMediaServerHostValue[2]);
                } else {
                    app.setMediaServerHost(arrMediaServerHostValue[0]);
                }
            }
        });
        this.chkDebug
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Both the static Utility flag and the application's copy are updated.
                        Utility.debug = isChecked;
                        app.setDebug(isChecked);
                    }
                });

        // These two checks run after the listener is attached, so it fires and stores the same
        // host value again.
        if (mediaServerHost.equals(arrMediaServerHostValue[1])) {
            this.rdoServers.check(R.id.rdoChinaNet);
        }
        if (mediaServerHost.equals(arrMediaServerHostValue[2])) {
            this.rdoServers.check(R.id.rdoUnicom);
        }
    }

    public void onClick(android.view.View v) {
        int viewId = v.getId();
        Intent intent;
        switch (viewId) {
        case R.id.btnBird:
        	intent = new Intent(this, AppsUnion.class);
			startActivity(intent);
            break;
        case R.id.pnlAbout:
            // Sends a plain-text share intent. It uses the stored SMS text when that text is
            // non-empty, and otherwise the bundled string resource.
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    Utility.getSmsText(TabSetting.this).length() <= 0 ? this
                            .getString(R.string.setting_shareto_msg)
                            : Utility.getSmsText(TabSetting.this));
            startActivity(intent);
            break;
        case R.id.pnlClearCache:
            // clearCacheFiles runs only from the confirm listener; no listener is given for the
            // other button.
            Utility.showConfirmDialog(this,
                    getString(R.string.alert_clear_files),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearCacheFiles();
                        }
                    }, null);
            break;
        case R.id.pnlShare:
        	WindPPUtil.dialog(TabSetting.this,R.drawable.ic_launcher);
            break;
        case R.id.btnBack:
        	WindPPUtil.dialog(TabSetting.this,R.drawable.ic_launcher);
            break;
        }
    }

    /**
     * Failures are shown as a toast carrying the exception message. The size label is refreshed
     * after the files are cleared.
     */
    private void clearCacheFiles() {
        try {
            FileUtils.clearFiles(Utility.APP_DIR);
            // The size label is recomputed before the success toast. An IOException from
            // clearFiles skips both the refresh and the toast.
            BindFileSize();
            Utility.showToast(TabSetting.this,
                    R.string.alert_clear_files_success, Toast.LENGTH_SHORT);
        } catch (IOException e) {
            e.printStackTrace();
            Utility.showToast(TabSetting.this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }
    MediaPlayer mMediaPlayer=null;
    @Override
	protected void onPause() {
		super.onPause();
		if(WindPPUtil.canShow() && mMediaPlayer != null){
			mMediaPlayer.stop();
		}
	}
    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are detached before bindData restores values. Otherwise, for example,
        // setChecked(true) on chkOffLine would send ACTION_START_PROXY to PlayerService on every
        // resume. bindData attaches them again.
        this.chkOffLine.setOnCheckedChangeListener(null);
        this.chkAutoPlay.setOnCheckedChangeListener(null);
        this.rdoPlayModes.setOnCheckedChangeListener(null);
        this.rdoServers.setOnCheckedChangeListener(null);
        this.chkDebug.setOnCheckedChangeListener(null);

        bindData();
        // Recomputed on each resume, so the label matches the folder every time the screen comes
        // back.
        BindFileSize();
        WindPPUtil.canShow();
    }
}
