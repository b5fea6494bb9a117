/*
 * Shows one property listing: a background task downloads the listing's XML feed, parses it into
 * string arrays, and then on the UI thread fills the header, price, area, contact, photo pager and
 * transaction list, and finally places a map marker. The same screen offers sharing, phone calls,
 * WhatsApp, a mortgage calculator, street view and live current-location tracking. A menu gated by
 * admin and agent login state lets signed-in users capture or pick a photo for upload. Admin
 * logins are checked against a server and cached in SharedPreferences with an MD5 signature that
 * stays valid for 30 minutes. Most handlers read dDetail, so they can only run safely after
 * InitTask.onPostExecute has seen a successful download.
 */
package hk.obvotix.gamway;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the radio-group callback so the segment control can switch between the detail and map
 * panes, and the map callback so getMapAsync can hand back the GoogleMap.
 */
public class PropDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener, OnMapReadyCallback {
	
	/**
	 * Static, so it is shared by every instance. It is assigned in InitTask.doInBackground and
	 * read by tranListAdapter.getView, so transaction rows can only be inflated after the init
	 * task has run.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Set to this in onChangeLocale before InitTask starts. The tasks, dialogs and listeners use
	 * it as their Context.
	 */
	private Activity activity;
	
	/**
	 * Each load or login creates a fresh task object, because an AsyncTask instance can execute
	 * only once.
	 */
	InitTask initTask;
	InitAuthTask initAuthTask;
	InitAgentAuthTask initAgentAuthTask;
	SegmentedRadioGroupColor segmentOption;
	final int optionDetail = 0;
	final int optionMap = 1;
	/**
	 * Survives the re-runs of onChangeLocale, so the same pane is checked again after the layout
	 * is rebuilt.
	 */
	private int selectOption = optionDetail;

	/**
	 * Taken from the "ref" extra. It keys the feed request and forms the end of the detail link in
	 * the shared text.
	 */
	private String pRef;
	/**
	 * Taken from the "cestate" extra and recorded by savePropHis. An empty value adds no history
	 * entry.
	 */
	private String pCestate;

	/**
	 * The stored favourites string. onPostExecute searches it with contains() for the current ref
	 * to pick the initial star icon.
	 */
	String favoriteList = "";
	
	/**
	 * When true, downloadXML sends nocache=1 instead of 0.
	 */
	boolean needsReloadActivity = false;
	
	// Array to save current property detail 
	final int detailFieldCount = 45;
	/**
	 * Indices into dDetail. Every value from 0 to 44 is used exactly once, which matches
	 * detailFieldCount, so the final loop in downloadXML can blank all 45 slots.
	 */
	final int kName_Ref = 0;
	final int kName_Stockno = 1;
	final int kName_Update = 2;
	final int kName_Usage = 3;
	final int kName_District = 4;
	final int kName_Street = 5;
	final int kName_Cstreet = 6;
	final int kName_Building = 7;
	final int kName_Cbuilding = 8;
	final int kName_Floor = 9;
	final int kName_Block_no = 10;
	final int kName_Gross = 11;
	final int kName_Price = 12;
	final int kName_Unitpriceg = 13;
	final int kName_Rent = 14;
	final int kName_Unitrentg = 15;
	final int kName_Op = 16;
	final int kName_Le = 17;
	final int kName_Contact1 = 18;
	final int kName_Contact2 = 19;
	final int kName_Contact3 = 20;
	final int kName_Tel1 = 21;
	final int kName_Tel2 = 22;
	final int kName_Tel3 = 23;
	final int kName_Facing = 24;
	final int kName_Layout = 25;
	final int kName_Decoration = 26;
	final int kName_Remark = 27;
	final int kName_Staticmap = 28;
	final int kName_Latitude = 29;
	final int kName_Longitude = 30;
	final int kName_Webser = 31;
	final int kName_Sysid = 32;
	final int kName_Cbranch = 33;
	final int kName_Saleable = 34;
	final int kName_Unitprices = 35;
	final int kName_Unitrents = 36;
	final int kName_Dcode = 37;
	final int kName_Hosprice = 38;
	final int kName_Greenform = 39;
	final int kName_Rooms = 40;
	final int kName_Urate = 41;
	final int kName_Relatename = 42;
	final int kName_Whatsapptel = 43;
	final int kName_AgtPropNo = 44;
	
	/**
	 * One string per kName_ index. After a successful downloadXML no slot is null, because missing
	 * fields become "". That is why the UI code can call length() on any of them.
	 */
	private String[] dDetail;
	/**
	 * Sized from the document-wide tnphoto count and filled in document order by downloadXML.
	 */
	String[] dTnphoto;
	/**
	 * Large-photo URLs in feed order. Its length drives the pager page count, the dots and the
	 * "n/total" header.
	 */
	private String[] dLargephoto;
	/**
	 * Row indices into dContactInfo: row kName_Contact holds the dialog titles and row kName_Tel
	 * holds the numbers.
	 */
	final int kName_Contact = 0;
	final int kName_Tel = 1;
	final int contactInfoFieldCount = 2;
	/**
	 * Allocated as [2][3] in onPostExecute. The column is the contact number, 0 to 2, matching
	 * contact1 to contact3 in the feed.
	 */
	private String[][] dContactInfo;
	/**
	 * The column chosen by a contact dialog before call() reads it. Because it is a field, a call
	 * that resumes after a permission grant dials the same contact.
	 */
	int callNumber = 0;

	final int tranItemFieldCount = 8;
	/**
	 * Column indices into each dTranItem row. Their count matches tranItemFieldCount, so
	 * downloadXML can blank every column of a transaction.
	 */
	final int kName_Tran_ref = 0;
	final int kName_Tran_input = 1;
	final int kName_Tran_address = 2;
	final int kName_Tran_floor = 3;
	final int kName_Tran_blockno = 4;
	final int kName_Tran_price = 5;
	final int kName_Tran_gross = 6;
	final int kName_Tran_year = 7;
	/**
	 * One row per tran_item element. onPostExecute rewrites the address, floor, block, gross and
	 * price columns in place into display text before the list adapter reads them.
	 */
	private String[][] dTranItem;
	/**
	 * The number of tran_item elements in the feed. Zero keeps the transaction section hidden.
	 */
	int tranItemCount;
	
	/**
	 * The number of item elements in the last parsed feed. Zero selects the no-record layout
	 * instead of the detail pane.
	 */
	int lastCount = 0;

	// Variables for Administrator
	private static final String AUTHCODE = "M2Cf";
	ListView tranlistview;
	/**
	 * 1,800,000 ms. Both admin and agent logins count as valid only within this window after their
	 * last successful authentication.
	 */
	private static final int AUTH_EFFECT_TIME = (1000 * 60 * 30); // 30 min
	/**
	 * Admin logins are stored in numbered slots: each key is a prefix plus a slot index, such as
	 * adminloginsysid_record0 and adminloginsysid_record1. All four prefixes share one index per
	 * sysid, and every scan stops at the first slot whose sysid is empty.
	 */
	private static final String adminLoginSysid_Prefix = "adminloginsysid_record";
	private static final String adminLoginPassword_Prefix = "adminloginpassword_record";
	private static final String adminLoginLastAuthTime_Prefix = "adminloginlastauthtime_record";
	private static final String adminLoginSid_Prefix = "adminloginsid_record";
	/**
	 * Used without an index, so only one agent login is kept at a time.
	 */
	private static final String agentLoginLastAuthTime_Prefix = "agentloginlastauthtime_record";
	/**
	 * Request codes for startActivityForResult. onActivityResult routes on them, so they must stay
	 * distinct from one another.
	 */
	private static final int LOGIN_ACTIVITY_REQUEST_CODE = 100;
	private static final int AGENT_LOGIN_ACTIVITY_REQUEST_CODE = 101;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int PHOTOGALLERY_ACTIVITY_REQUEST_CODE = 300;
	private static final int UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE = 400;
	private static final int UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE = 500;
	private static final int ENQUIRY_ACTIVITY_REQUEST_CODE = 600;
	/**
	 * Sent to the upload screen as "imageFrom". They also choose which request code the upload
	 * runs under, so a cancel can reopen the matching source.
	 */
	private static final int UPLOAD_FROM_CAMERA = 1;
	private static final int UPLOAD_FROM_PHOTOGALLERY = 2;
	/**
	 * Results of getLoginStatus. LOGIN_OK_TIMEOUT means the signature matched but the login is
	 * older than 30 minutes. showAlertDialogLoginOK also reuses these values in statuscode as menu
	 * selectors.
	 */
	private static final int LOGIN_OK = 1;
	private static final int LOGIN_OK_TIMEOUT = 2;
	private static final int LOGIN_FAIL = 3;
	private static final int AGENT_LOGIN_OK = 11;
	private static final int AGENT_LOGIN_FAIL = 13;
	/**
	 * Set by showAlertDialogLoginOK to choose the item list. If neither login is valid, it keeps
	 * whatever value it had before.
	 */
	int statuscode;
	/**
	 * True only between login() and the end of the next admin auth task. It decides whether a
	 * failed check shows the retry dialog or reopens the login screen directly.
	 */
	private boolean showAuthDialog = false;
	/**
	 * Copied from the feed's sysid field in onPostExecute. While it is empty, getLoginStatus
	 * always returns LOGIN_FAIL and the save and remove methods do nothing.
	 */
	private String adminLogin_Sysid = "";
	/**
	 * Holds the plain password returned by the login screen until saveAdminLogin replaces it with
	 * its MD5. Otherwise it caches the stored hash loaded by getLoginStatus.
	 */
	private String adminLogin_Password = "";
	/**
	 * Zero means no stored record has been loaded yet. getLoginStatus reads SharedPreferences only
	 * while it is zero.
	 */
	private long adminLogin_LastAuthTime = 0;
	private String adminLogin_Sid = "";
	/**
	 * Filled from the agent login screen's result in onActivityResult.
	 */
	private String agentLogin_Password = "";
	private long agentLogin_LastAuthTime = 0;

	// Variables for Agent
	final int agentFieldCount = 6;
	/**
	 * Indices into dAgent. saveAgentLogin reads kAgent_Usrid from it.
	 */
	final int kAgent_Usrid = 0;
	final int kAgent_Chiname = 1;
	final int kAgent_Engname = 2;
	final int kAgent_Licno = 3;
	final int kAgent_Mobile = 4;
	final int kAgent_Email = 5;
	private String[] dAgent;
	/**
	 * Permission request codes. 101 is also an activity request code, but the two never collide,
	 * because permission results arrive in onRequestPermissionsResult rather than
	 * onActivityResult.
	 */
	static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;
	static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 102; 
	/**
	 * Worked examples: areaFormat turns 1234.6 into "1,235", amountFormat turns 8500 into
	 * "$8,500", amount2dFormat turns 12.5 into "$12.50", and amount3dFormat turns 8.5 into
	 * "$8.500".
	 */
	DecimalFormat areaFormat = new DecimalFormat("#,##0");
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount2dFormat = new DecimalFormat("$#,##0.00");
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");
	boolean gmapload = false;
	
	//location
	FusedLocationProviderClient mFusedLocationClient;
	/**
	 * The single active location callback. When it is non-null, updates were requested and must be
	 * removed before a new request or on destroy.
	 */
	LocationCallback locationCallback;
	/**
	 * Built by checkForLocationRequest. The settings check and the update request both read it, so
	 * it must be set before either runs.
	 */
	LocationRequest locationRequest;
	/**
	 * Null until onMapReady delivers the map. setUpMapIfNeeded uses the null check to choose
	 * between an async fetch and direct setup.
	 */
	private GoogleMap mMap;
	SupportMapFragment mapFragment;
	/**
	 * The current-location marker. It is removed and replaced on every location result, so at most
	 * one is shown.
	 */
	Marker mCurrLocationMarker;
	Location currentLocation;
	static final int REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE = 999;
	static final int REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE = 998;
	
	//Image Downloader
	private final ImageDownloader imageDownloader;

	// Viewpager
	private ViewPager mViewPager;
	
	/**
	 * The downloader is final, so it is created here. Its mode is set later, in onChangeLocale.
	 */
	public PropDetail() {
		this.imageDownloader = new ImageDownloader();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the superclass runs here. The layout, view lookup and data loading all happen in
		// onChangeLocale.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds the whole screen: content view, top bar, segment state and extras. It then starts a
	 * new InitTask, so every call downloads the feed again and refills freshly inflated views.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.propdetail);

		TopBar.add(this, "PropDetail",
				getResources().getString(R.string.Property_Detail));

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		// Find views
		tranlistview = findViewById(R.id.tranListView);

		segmentOption = findViewById(R.id.segmentOption);
		// The listener is attached before check(), so a check that changes the selection goes
		// through onCheckedChanged and applies the matching pane.
		segmentOption.setOnCheckedChangeListener(this);
		if (this.selectOption == this.optionDetail) {
			segmentOption.check(R.id.btnDetail);
		} else if (this.selectOption == this.optionMap) {
			segmentOption.check(R.id.btnMap);
		}

		// Get received parameters
		Bundle bResult = this.getIntent().getExtras();
		if (bResult != null) {
			// Both default to "" when the key is absent. With no extras at all they keep their
			// previous values.
			pRef = bResult.getString("ref", "");
			pCestate = bResult.getString("cestate", "");
		}

		// Must be set before the task starts, because doInBackground uses it to obtain the
		// inflater.
		activity = this;
		
		// do init work
		initTask = new InitTask();
		// All view filling happens in this task's onPostExecute once the download finishes.
		initTask.execute(this);
	}

	/**
	 * Ignores any group other than segmentOption. It maps the checked button id to selectOption
	 * and then shows or hides the panes.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group != null && group == segmentOption) {
			if (checkedId == R.id.btnDetail) {
				this.selectOption = this.optionDetail;
			} else if (checkedId == R.id.btnMap) {
				this.selectOption = this.optionMap;
			}

			changeOption();
		}
	}

	/**
	 * Passes the listing's ref and webser to the enquiry screen. Both come from dDetail, so this
	 * needs a completed load.
	 */
	public void enquiryOnClick(View view) {
		Intent i = new Intent(this, PropEnquiry.class);
		Bundle b = new Bundle();
		b.putString("ref", dDetail[kName_Ref]);
		b.putString("webser", dDetail[kName_Webser]);
		i.putExtras(b);
		startActivityForResult(i, ENQUIRY_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same menu as the "more" button. Returning true consumes
		// the event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void moreOnClick(View v) {
		showMenu();
	}

	/**
	 * Either kind of login inside its 30-minute window opens the signed-in menu. An admin
	 * LOGIN_OK_TIMEOUT counts as signed out here.
	 */
	private void showMenu() {
		int ls = getLoginStatus(adminLogin_Sysid);
		int ags = getAgentLoginStatus();
		if (ls == LOGIN_OK || ags == AGENT_LOGIN_OK) {
			showAlertDialogLoginOK();
		} else {
			showAlertDialogLoginFail();
		}
	}

	/**
	 * Decides whether the signed-in menu offers the take-photo item.
	 */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA))
			return true;
		else
			return false;
	}

	/**
	 * The scan compares the sysid argument, but the signature is rebuilt from adminLogin_Sysid.
	 * For example, with slot 0 holding "A1", slot 1 holding "B2" and slot 2 empty, "B2" stops at
	 * i=1 and loads that slot's password hash, time and sid, while "C3" stops at the empty slot 2
	 * and returns LOGIN_FAIL.
	 */
	private int getLoginStatus(String sysid) {
		if (adminLogin_Sysid.length() == 0)
			return LOGIN_FAIL;

		boolean admin_sysid_matched = false;
		// SharedPreferences are read only while the cached time is zero. After one load, the
		// cached fields are reused until removeAdminLogin resets them.
		if (adminLogin_LastAuthTime == 0) {
			// find input sysid save record item
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int i = -1;
			do {
				i++;
				String sid_in_record = prefs.getString(adminLoginSysid_Prefix
						+ i, "");
				if (sid_in_record.equals(sysid)) {
					admin_sysid_matched = true;
					break;
				} else if (sid_in_record.length() <= 0) {
					admin_sysid_matched = false;
					break;
				}
			} while (true);
			if (admin_sysid_matched) {
				adminLogin_Password = prefs.getString(
						adminLoginPassword_Prefix + i, "");
				adminLogin_LastAuthTime = prefs.getLong(
						adminLoginLastAuthTime_Prefix + i, 0);
				adminLogin_Sid = prefs.getString(
						adminLoginSid_Prefix + i, "");
			}
		}
		if (adminLogin_LastAuthTime != 0) {
			// verify login data
			String localSid = Utils.md5(adminLogin_Sysid
					+ adminLogin_Password
					+ String.valueOf(adminLogin_LastAuthTime) + AUTHCODE
					+ "");
			if (adminLogin_Sid.equals(localSid)) {
				long cur_time = System.currentTimeMillis();
				// With a stored time T, a check at T+1,000,000 ms returns LOGIN_OK, while one at
				// T+2,000,000 ms returns LOGIN_OK_TIMEOUT.
				if (cur_time - adminLogin_LastAuthTime <= AUTH_EFFECT_TIME) {
					return LOGIN_OK;
				} else {
					return LOGIN_OK_TIMEOUT;
				}
			}
		}
		
		return LOGIN_FAIL;
	}

	/**
	 * Reads SharedPreferences on every call. AGENT_LOGIN_OK needs a timestamp inside the 30-minute
	 * window and a non-empty stored userid.
	 */
	private int getAgentLoginStatus() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String agtuserid = prefs.getString("agentLoginUserid", "");
		agentLogin_LastAuthTime = prefs.getLong(agentLoginLastAuthTime_Prefix,
				0);
		if (agentLogin_LastAuthTime > 0) {
			long cur_time = System.currentTimeMillis();
			if (cur_time - agentLogin_LastAuthTime <= AUTH_EFFECT_TIME) {
				if (agtuserid.length() > 0) {
					return AGENT_LOGIN_OK;
				}
				return AGENT_LOGIN_FAIL;
			}
		}

		// A zero or expired timestamp also clears the stored agent login. An in-window timestamp
		// with an empty userid returns failure without clearing anything.
		removeAgentLogin();
		return AGENT_LOGIN_FAIL;
	}

	/**
	 * The signed-out menu offers share, admin login and cancel. The position of each item in the
	 * array is the switch case it runs, so the two must stay in step.
	 */
	private void showAlertDialogLoginFail() {
		// Create AlertDialog.Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.Please_select_item));
		builder.setItems(
				new String[] {
						getResources().getString(R.string.Share_To_Friend),
						getResources().getString(
								R.string.Administrator_Login__HY_Upload_Photo),
						getResources().getString(R.string.Cancel) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							shareToFriend(null);
							break;
						case 1:
							login();
							break;
						case 2:
							dialog.dismiss();
							break;
						}
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showAlertDialogLoginOK() {
		// statuscode is used here as a menu selector: both logins valid gives LOGIN_FAIL, admin
		// only gives LOGIN_OK, and agent only gives LOGIN_OK_TIMEOUT. With neither valid, the
		// previous value stays.
		int ls = getLoginStatus(adminLogin_Sysid);
		int ags = getAgentLoginStatus();
		if ((ls == LOGIN_OK) & (ags == AGENT_LOGIN_OK)) {
			this.statuscode = LOGIN_FAIL;
		} else if (ls == LOGIN_OK) {
			this.statuscode = LOGIN_OK;
		} else if (ags == AGENT_LOGIN_OK) {
			this.statuscode = LOGIN_OK_TIMEOUT;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Please_select_item));
		// Admin-only menu. The camera variant has five items and the other has four, so the case
		// numbers shift between the two lists.
		if (this.statuscode == LOGIN_OK) {
			if (checkCameraHardware(this)) {
				builder.setItems(new String[] { "分享給朋友", "拍照",
						"從手機相片集中選取", "登出", "取消" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									shareToFriend(null);
									break;
								case 1:
									openCamera();
									break;
								case 2:
									openPhotoGallery();
									break;
								case 3:
									logout();
									break;
								case 4:
									dialog.dismiss();
									break;
								}
							}
						});
			} else {
				builder.setItems(new String[] { "分享給朋友", "從手機相片集中選取", "登出",
						"取消" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							shareToFriend(null);
							break;
						case 1:
							openPhotoGallery();
							break;
						case 2:
							logout();
							break;
						case 3:
							dialog.dismiss();
							break;
						}
					}
				});
			}
		} else if (this.statuscode == LOGIN_OK_TIMEOUT) {
			// Agent-only menu: share, agent share, logout and cancel, all using localized labels.
			builder.setItems(
					new String[] {
							getResources().getString(R.string.Share_To_Friend),
							getResources().getString(R.string.Agent_Share),
							getResources().getString(R.string.Logout),
							getResources().getString(R.string.Cancel) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								shareToFriend(null);
								break;
							case 1:
								agentShare();
								break;
							case 2:
								logout();
								break;
							case 3:
								dialog.dismiss();
								break;
							}
						}
					});
		} else if (this.statuscode == LOGIN_FAIL) {
			if (checkCameraHardware(this)) {
				builder.setItems(new String[] { "分享給朋友", "拍照",
						"從手機相片集中選取", "登出", "取消" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									agentShare();
									break;
								case 1:
									openCamera();
									break;
								case 2:
									openPhotoGallery();
									break;
								case 3:
									logout();
									break;
								case 4:
									dialog.dismiss();
									break;
								}
							}
						});
			} else {
				builder.setItems(new String[] { "分享", "從手機相片集中選取", "登出",
						"取消" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							agentShare();
							break;
						case 1:
							openPhotoGallery();
							break;
						case 2:
							logout();
							break;
						case 3:
							dialog.dismiss();
							break;
						}
					}
				});
			}
		}

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Sets showAuthDialog so that a wrong password produces the retry dialog. The listing's
	 * cbranch goes to the login screen, whose result returns under LOGIN_ACTIVITY_REQUEST_CODE.
	 */
	private void login() {
		showAuthDialog = true;
		Intent i = new Intent(this, AdminLogin.class);
		Bundle b = new Bundle();
		b.putString("cbranch", dDetail[kName_Cbranch]);
		i.putExtras(b);
		startActivityForResult(i, LOGIN_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Clears both login kinds before confirming, so the next menu opens signed out.
	 */
	private void logout() {
		removeAdminLogin();
		removeAgentLogin();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.You_have_been_successfully_logged_out));
        builder.setPositiveButton(
        	    getResources().getString(R.string.OK), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	
	// For logout
	private void removeAdminLogin() {
		adminLogin_Password = "";
		adminLogin_LastAuthTime = 0;
		adminLogin_Sid = "";
		if (adminLogin_Sysid.length() == 0)
			return;
		boolean admin_sysid_matched = false;
		int i = -1;
		// find this sysid save record item
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		do {
			i++;
			String sid_in_record = prefs.getString(adminLoginSysid_Prefix + i,
					"");
			if (sid_in_record.equals(adminLogin_Sysid)) {
				admin_sysid_matched = true;
				break;
			} else if (sid_in_record.length() <= 0) {
				admin_sysid_matched = false;
				break;
			}
		} while (true);

		if (!admin_sysid_matched)
			return;

		SharedPreferences.Editor edPrefs = prefs.edit();
		edPrefs.putString(adminLoginPassword_Prefix + i, "");
		edPrefs.putLong(adminLoginLastAuthTime_Prefix + i, 0);
		edPrefs.putString(adminLoginSid_Prefix + i, "");
		edPrefs.apply();
	}

	// For logout
	private void removeAgentLogin() {
		agentLogin_LastAuthTime = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edPrefs = prefs.edit();
		edPrefs.putString("agentLoginUserid", "");
		edPrefs.putLong(agentLoginLastAuthTime_Prefix, 0);
		edPrefs.apply();
	}

	/**
	 * The capture file may live on external storage, so write permission is needed first. A grant
	 * resumes here through onRequestPermissionsResult. When a rationale is due, a dialog offers
	 * the app's settings page instead of asking again.
	 */
	private void openCamera() {
		// Check Permissions for Marshmallow	
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
		    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        ActivityCompat.requestPermissions(this, 
		        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
		    }else {
		    	showMessageOKCancel(getResources().getString(R.string.Permission_Save),
		        	  new DialogInterface.OnClickListener() {
		        	      public void onClick(DialogInterface dialog, int whichButton) {
		        	    	  startAppSettingsConfigActivity();
		        	      }
		                });	    	
		    }
		}else{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must match a FileProvider declared for the app. The camera writes into
			// the temp file, which onActivityResult reads back.
			Uri imageUri = FileProvider.getUriForFile(this, "hk.obvotix.gamway.fileprovider", getTempFile(this));
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	
	/**
	 * Yes runs okListener. No only closes the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(getResources().getString(R.string.Yes), okListener)
	        .setNegativeButton(getResources().getString(R.string.No), null)
	        .create()
	        .show();
	}

	/**
	 * Opens this app's details page in system settings. The flags keep that page out of the back
	 * stack and the recents list.
	 */
	private void startAppSettingsConfigActivity(){
	    Intent intent = new Intent();
	    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.setData(Uri.parse("package:" + this.getPackageName()));
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    this.startActivity(intent);
	}
	private void openPhotoGallery() {
		// Accepts any image type. The chosen Uri comes back in onActivityResult under
		// PHOTOGALLERY_ACTIVITY_REQUEST_CODE.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    	i.setType("image/*");
    	startActivityForResult(i, PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Always returns temp.jpg, so each capture overwrites the last one. openCamera and
	 * onActivityResult both call this and rely on getting the same path. It uses the
	 * app_images_dir folder on external storage when that is mounted, and the cache directory
	 * otherwise.
	 */
	private File getTempFile(Context context) {
		final File imagePath;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			imagePath = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
		}else {
			imagePath = context.getCacheDir();
		}
		
		if (!imagePath.exists()){
			imagePath.mkdir();
		}
		return new File(imagePath, "temp.jpg");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login results carry the plain password. It is kept only until the auth task either
		// hashes it on success or clears it on failure.
		if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				if (b != null) {
					adminLogin_Password = b.getString("password");
				}
				startAuth();
			}
		} else if (requestCode == AGENT_LOGIN_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				if (b != null) {
					agentLogin_Password = b.getString("password");
				}
				startAgentAuth();
			}
		} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				finishActivity(requestCode);
				
				// The temp file is passed on as a file Uri rather than the FileProvider Uri used
				// for capture.
				Uri tempFilepath = Uri.fromFile(getTempFile(this));
				uploadImage(tempFilepath, UPLOAD_FROM_CAMERA);
			}
		} else if (requestCode == PHOTOGALLERY_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				uploadImage(selectedImage, UPLOAD_FROM_PHOTOGALLERY);
			}
		} else if (requestCode == UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A finished upload restarts the screen so the new photo is fetched. A cancel
				// returns to the same source so another image can be chosen.
				reloadActivity();
			}else if (resultCode == RESULT_CANCELED){
				openCamera();
			}
		} else if (requestCode == UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				reloadActivity();
			}else if (resultCode == RESULT_CANCELED){
				openPhotoGallery();
			}			
		}
	}
	
	/**
	 * Reuses this activity's own intent, so the ref and cestate extras carry over, and adds a
	 * reloadtime timestamp. finish() runs after startActivity, so only the new instance remains.
	 */
	private void reloadActivity() {
		Intent intent2 = this.getIntent();
		Bundle bPro = new Bundle();
		bPro.putLong("reloadtime", System.currentTimeMillis());
		intent2.putExtras(bPro);
		startActivity(intent2);
		finish();
	}
	
	/**
	 * Passes the image Uri as a string, the source flag, and the listing's ref and webser. The
	 * request code follows the source, so onActivityResult can reopen the camera or the gallery on
	 * cancel.
	 */
	private void uploadImage(Uri imagePath, int source) {
		Intent i = new Intent(this, PropDetailUploadPhoto.class);
		Bundle b = new Bundle();
		b.putString("imagePath", imagePath.toString());
		b.putInt("imageFrom", source);
		b.putString("ref", dDetail[kName_Ref]);
		b.putString("webser", dDetail[kName_Webser]);
		i.putExtras(b);
		if (source == UPLOAD_FROM_CAMERA){
			startActivityForResult(i, UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
		}else{
			startActivityForResult(i, UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * checkAuth does network I/O, so it runs in the task's background step rather than on the UI
	 * thread.
	 */
	private void startAuth() {
		initAuthTask = new InitAuthTask();
		initAuthTask.execute(this);
	}

	private void startAgentAuth() {
		initAgentAuthTask = new InitAgentAuthTask();
		initAgentAuthTask.execute(this);
	}

	/**
	 * Called only after checkAuth succeeds. It stamps the current time, hashes the password and
	 * builds the sid the same way getLoginStatus verifies it. For example, with slot 0 holding
	 * "A1" and slot 1 empty, saving "B2" writes slot 1.
	 */
	private void saveAdminLogin() {
		if (adminLogin_Sysid.length() == 0)
			return;
		adminLogin_LastAuthTime = System.currentTimeMillis();
		// only the password's hash is kept, in the record and in the sid
		adminLogin_Password = Utils.md5(adminLogin_Password);
		adminLogin_Sid = Utils.md5(adminLogin_Sysid + adminLogin_Password
				+ String.valueOf(adminLogin_LastAuthTime) + AUTHCODE + "");

		int i = -1;
		// find this sysid save record item, or the first vacant one
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		do {
			i++;
			String sid_in_record = prefs.getString(adminLoginSysid_Prefix + i,
					"");
			if (sid_in_record.equals(adminLogin_Sysid)) {
				break;
			} else if (sid_in_record.length() <= 0) {
				break;
			}
		} while (true);

		SharedPreferences.Editor edPrefs = prefs.edit();
		edPrefs.putString(adminLoginSysid_Prefix + i, adminLogin_Sysid);
		edPrefs.putString(adminLoginPassword_Prefix + i, adminLogin_Password);
		edPrefs.putLong(adminLoginLastAuthTime_Prefix + i, adminLogin_LastAuthTime);
		edPrefs.putString(adminLoginSid_Prefix + i, adminLogin_Sid);
		edPrefs.apply();
	}

	/**
	 * Stores the agent userid and the current time under single keys. getAgentLoginStatus treats
	 * them as valid for the next 30 minutes.
	 */
	private void saveAgentLogin() {
		agentLogin_LastAuthTime = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edPrefs = prefs.edit();
		edPrefs.putString("agentLoginUserid", dAgent[kAgent_Usrid]);
		edPrefs.putLong(agentLoginLastAuthTime_Prefix, agentLogin_LastAuthTime);
		edPrefs.apply();
	}
	
	/**
	 * Sends a GET carrying the agtcode and sysid, with basic credentials limited to that host on
	 * port 443 and using the entered password. The trimmed reply must equal, ignoring case, the
	 * MD5 of a fixed prefix plus agtcode plus sysid. Any network error leaves serverSid empty, so
	 * the result is false.
	 */
	private boolean checkAuth() {
		String url = "https://auth.realty.example/agent/rss/adminlogin/?os=android&agtcode="
				+ getResources().getString(R.string.app_agtcode)
				+ "&sysid=" + adminLogin_Sysid + "";
		String serverSid = "";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope("auth.realty.example", 443),
					new UsernamePasswordCredentials("USERNAME_CBX2287",
							adminLogin_Password));
			HttpResponse response = httpclient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				serverSid = EntityUtils.toString(entity).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether or not the request threw.
			httpclient.getConnectionManager().shutdown();
		}
		String localSid = Utils.md5("LOGIN_OK_B7v"
				+ getResources().getString(R.string.app_agtcode)
				+ adminLogin_Sysid);
		return serverSid.equalsIgnoreCase(localSid);
	}

	@Override
	public void onDestroy() {
		// A non-null callback means requestLocationUpdates ran, which in turn means setUpMap had
		// already created the client.
		if (locationCallback != null) {
			mFusedLocationClient.removeLocationUpdates(locationCallback);
		}
		super.onDestroy();
	}

	/**
	 * An empty value hides the view. iffailedvalue is set as its text but is not visible while the
	 * view is GONE. A non-empty value is shown and made visible.
	 */
	public void setTextView(int resId, String value, String iffailedvalue) {
		TextView tv = findViewById(resId);
		if (value.length() == 0) {
			tv.setText(iffailedvalue);
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(value);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike setTextView, this never changes visibility. The caller shows the contact row itself.
	 */
	public void setContactTextView(int resId, String value, String iffailedvalue) {
		TextView tv = findViewById(resId);
		if (value.length() == 0) {
			tv.setText(iffailedvalue);
		} else {
			tv.setText(value);
		}
	}

	/**
	 * Runs the history save and the feed download off the UI thread, then fills every view in
	 * onPostExecute.
	 */
	protected class InitTask extends AsyncTask<Context , Integer, String>{

		@Override
		protected String doInBackground(Context... params) {
			// Exceptions thrown outside downloadXML are swallowed and still report COMPLETE.
			// downloadXML itself reports feed errors by returning false rather than throwing.
			try{
				savePropHis(pCestate);
				inflater =(LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
				if (!downloadXML()) {
					return "XMLERROR";
				}
			}catch(Exception e){
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
				return;
			}
			// Ties admin login to the sysid in this listing's feed. It must be set before any menu
			// asks for the login status.
			adminLogin_Sysid = dDetail[kName_Sysid];
			
			// The pager is built only when there is at least one large photo. Otherwise the whole
			// image block is hidden.
			if (dLargephoto.length > 0) {
				mViewPager = findViewById(R.id.pager);
				mViewPager.setPageMargin(10);
				mViewPager.setAdapter(new SamplePagerAdapter());
				mViewPager.setCurrentItem (0);
				// Creates the dots before the page listener, which recolours them.
				setUiPageViewController();
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Every dot is reset and then the selected one is highlighted. For
						// example, position 2 of 5 highlights the third dot and sets the header to
						// "3/5".
						for (int i = 0; i < dotsCount; i++) {
							dots[i].setTextColor(ContextCompat.getColor(activity,R.color.dotUnSelectColor));
						}
						dots[position].setTextColor(ContextCompat.getColor(activity,R.color.dotSelectColor));                    
						String posstr = String.valueOf(position+1);
						((TextView)findViewById(R.id.textHeaderPhotono)).setText(posstr +"/"+ dotsCount);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}  
				});

				if (dLargephoto.length == 0) {
					mViewPager.setVisibility(View.GONE);
					findViewById(R.id.layoutNoPhoto).setVisibility(View.VISIBLE);
				}
			}else{
				findViewById(R.id.layoutDetailImages).setVisibility(View.GONE);
			}
			
			final ImageView iconMyfav = findViewById(R.id.icon_myfav);
			favoriteList = myFavUtility.getStringFromPreferences(activity,
					"", myFavUtility.KEY);
			if (favoriteList.contains(dDetail[kName_Ref])){
				iconMyfav.setImageResource(R.drawable.icon_fav_on);
			}else{
				iconMyfav.setImageResource(R.drawable.icon_fav_off);
			}
			// Tapping the star toggles the stored favourite. The icon shows off when
			// addFavoriteItem returns true and on otherwise; favoriteList itself is not refreshed.
			iconMyfav.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (myFavUtility.addFavoriteItem(activity, dDetail[kName_Ref])){
						iconMyfav.setImageResource(R.drawable.icon_fav_off);
					}else{
						iconMyfav.setImageResource(R.drawable.icon_fav_on);
					}
				}
			});

			// English prefers the English building name and falls back to the Chinese one; other
			// locales reverse the order. If both are empty the line is hidden.
			String headerLine1 = "";
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				if (dDetail[kName_Building].length() != 0) {
					headerLine1 = dDetail[kName_Building];
				}else if(dDetail[kName_Cbuilding].length() != 0){
					headerLine1 = dDetail[kName_Cbuilding];
				}
			}else{
				if(dDetail[kName_Cbuilding].length() != 0){
					headerLine1 = dDetail[kName_Cbuilding];
				}else if (dDetail[kName_Building].length() != 0) {
					headerLine1 = dDetail[kName_Building];
				}
			}
			setTextView(R.id.textHeaderLine1, headerLine1, "");
			// The district is joined with whichever street name wins the same locale preference.
			// If both street fields are empty the line stays empty and hidden, even when a
			// district exists.
			String headerLine2 = "";
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				if (dDetail[kName_Street].length() != 0) {
					headerLine2 = dDetail[kName_District] + " " + dDetail[kName_Street];
				}else if(dDetail[kName_Cstreet].length() != 0){
					headerLine2 = dDetail[kName_District] + " " + dDetail[kName_Cstreet];
				}
			}else{
				if(dDetail[kName_Cstreet].length() != 0){
					headerLine2 = dDetail[kName_District] + " " + dDetail[kName_Cstreet];
				}else if (dDetail[kName_Street].length() != 0) {
					headerLine2 = dDetail[kName_District] + " " + dDetail[kName_Street];
				}
			}
			setTextView(R.id.textHeaderLine2, headerLine2, "");
			setTextView(R.id.textHeaderStockno, Language.MyLocalizedString(activity,R.string.Ref_DT__CO) + " " + dDetail[kName_Stockno], "");
			// The agent reference line is shown only when the feed supplied one.
			if (dDetail[kName_AgtPropNo].length() > 0) {
				findViewById(R.id.textHeaderAgtPropNo).setVisibility(View.VISIBLE);
				setTextView(R.id.textHeaderAgtPropNo, Language.MyLocalizedString(activity,R.string.Agent_Ref_DT__CO) + " " + dDetail[kName_AgtPropNo], "");
			}
			
			Double areav = Double.valueOf(0);
			// A saleable value such as "650.4" becomes "650" plus the sq_ft string. The urate line
			// is added only together with a saleable area.
			if (dDetail[kName_Saleable].length() > 0) {
				areav = Double.parseDouble(dDetail[kName_Saleable]);
				final String sParam = areaFormat.format(areav)+ Language.MyLocalizedString(activity,R.string.sq_ft);
				setTextView(R.id.textSaleable, sParam, "");
				findViewById(R.id.viewSaleable).setVisibility(View.VISIBLE);
				if(dDetail[kName_Urate].length() > 0){
					setTextView(R.id.textUrate, Language.MyLocalizedString(activity,R.string.SA_CO_ST)+"("+dDetail[kName_Urate]+")", "");
				}
			}
			
			Double areag = Double.valueOf(0);
			if (dDetail[kName_Gross].length() > 0) {
				areag = Double.parseDouble(dDetail[kName_Gross]);
				final String sParam = areaFormat.format(areag) + Language.MyLocalizedString(activity,R.string.sq_ft);
				setTextView(R.id.textGross, sParam, "");
				findViewById(R.id.viewGross).setVisibility(View.VISIBLE);
			}
			
			LinearLayout viewPrice = findViewById(R.id.viewPrice);
			// English scales the raw price by 0.01 and shows three decimals; other locales show it
			// whole. For example, 850 becomes "$8.500" in English and "$850" otherwise, each
			// followed by the _10T string.
			if (dDetail[kName_Price].length() == 0){
				viewPrice.setVisibility(View.GONE);
			}else{
				String sParam;
				if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
					Double tempPrice = Double.parseDouble(dDetail[kName_Price])*0.01;
					sParam = (amount3dFormat.format(tempPrice)+ " " + getResources().getString(R.string._10T));
				}else{
					Double tempPrice = Double.parseDouble(dDetail[kName_Price]);
					sParam = (amountFormat.format(tempPrice) + " " + getResources().getString(R.string._10T));
				}
				setTextView(R.id.textPrice, sParam, "");
				viewPrice.setVisibility(View.VISIBLE);
			}
			
			// "Y" in any case shows the label.
			if (dDetail[kName_Greenform].equalsIgnoreCase("Y")) {
				findViewById(R.id.labelGfprice).setVisibility(View.VISIBLE);
			}

			// Uses the same scaling as the main price. Its fallback text is "--".
			if (dDetail[kName_Hosprice].length() > 0) {
				String sParam;
				if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
					Double tempPrice = Double.parseDouble(dDetail[kName_Hosprice])*0.01;
					sParam = (amount3dFormat.format(tempPrice)+ " " + getResources().getString(R.string._10T));
				}else{
					Double tempPrice = Double.parseDouble(dDetail[kName_Hosprice]);
					sParam = (amountFormat.format(tempPrice) + " " + getResources().getString(R.string._10T));
				}	
				setTextView(R.id.textHosprice, sParam, "--");
				findViewById(R.id.viewHosprice).setVisibility(View.VISIBLE);
			}

			// Unit prices are prefixed with "@", with "@--" when missing. For example, 12345.6
			// becomes "@$12,346".
			if (dDetail[kName_Unitprices].length() > 0) {
				Double unitPriceS = Double.parseDouble(dDetail[kName_Unitprices]);
				String unitPriceSStr = amountFormat.format(unitPriceS);
				setTextView(R.id.textUnitPriceSaleable, "@"+unitPriceSStr, "");
			}else{
				setTextView(R.id.textUnitPriceSaleable, "@--", "");
			}
			if (dDetail[kName_Unitpriceg].length() > 0) {
				Double unitPriceG = Double.parseDouble(dDetail[kName_Unitpriceg]);
				String unitPriceGStr = amountFormat.format(unitPriceG);
				setTextView(R.id.textUnitPriceGross, "@"+unitPriceGStr, "");
			}else{
				setTextView(R.id.textUnitPriceGross, "@--", "");
			}
			
			TextView tvRent = findViewById(R.id.textRent);
			// An empty rent hides the line. A rent of 18000 shows the Rent_s string followed by
			// "$18,000".
			if (dDetail[kName_Rent].length() == 0) {
				tvRent.setVisibility(View.GONE);
			} else {
				Double rentNo = Double.parseDouble(dDetail[kName_Rent]);
				String rentNoStr = amountFormat.format(rentNo);
				final String sParam = (getResources().getString(R.string.Rent_s) + rentNoStr);
				setTextView(R.id.textRent, sParam, "");
				tvRent.setVisibility(View.VISIBLE);
			}
			
			// Unit rents keep two decimals, so 25.5 shows as "@", the Rent_s string and "$25.50".
			if (dDetail[kName_Unitrents].length() > 0) {
				Double unitRentS = Double.parseDouble(dDetail[kName_Unitrents]);
				String unitRentSStr = amount2dFormat.format(unitRentS);
				setTextView(R.id.textUnitRentSaleable, "@"+getResources().getString(R.string.Rent_s) + unitRentSStr, "");
			}else{
				setTextView(R.id.textUnitRentSaleable, "@"+getResources().getString(R.string.Rent_s) + "--", "");
			}
			if (dDetail[kName_Unitrentg].length() > 0) {
				Double unitRentS = Double.parseDouble(dDetail[kName_Unitrentg]);
				String unitRentGStr = amount2dFormat.format(unitRentS);
				setTextView(R.id.textUnitRentGross, "@"+getResources().getString(R.string.Rent_s) + unitRentGStr, "");
			}else{
				setTextView(R.id.textUnitRentGross, "@"+getResources().getString(R.string.Rent_s)+ "--", "");
			}

			setTextView(R.id.textUpdate, getResources().getString(R.string.Update_Date)+ ": " + dDetail[kName_Update], "--");

			if (dDetail[kName_Op].length() != 0) {
				setTextView(R.id.textOpdate, getResources().getString(R.string.Occupation_Permit) + ": " +dDetail[kName_Op], "");
			}
			

			// Floor, facing, layout and decoration are joined with commas, skipping empty ones.
			// For example, floor "High" with layout "3R" gives "High,3R".
			String specialStr = "";
			if (dDetail[kName_Floor].length() != 0) {
				specialStr = dDetail[kName_Floor];
			}
			if (dDetail[kName_Facing].length() != 0) {
				if (specialStr.length() != 0) {
					specialStr += ",";
				}
				specialStr += dDetail[kName_Facing];
			}
			if (dDetail[kName_Layout].length() != 0) {
				if (specialStr.length() != 0) {
					specialStr += ",";
				}
				specialStr += dDetail[kName_Layout];
			}
			if (dDetail[kName_Decoration].length() != 0) {
				if (specialStr.length() != 0) {
					specialStr += ",";
				}
				specialStr += dDetail[kName_Decoration];
			}
			setTextView(R.id.textSpecial, specialStr, "");
			
			if (dDetail[kName_Remark].length() != 0) {
				String sParam = dDetail[kName_Remark];
				setTextView(R.id.textRemark, sParam, "");
			}

			// Dimensions are [2][3]: the first index picks titles or numbers, the second picks the
			// contact.
			dContactInfo = new String[contactInfoFieldCount][3];
			final View row1 = findViewById(R.id.tablerowContact);
			final View row2 = findViewById(R.id.tablerowContact2);
			final View row3 = findViewById(R.id.tablerowContact3);

			// Empty contact names are replaced in dDetail itself, so the dialog titles read Call
			// followed by the Agent string.
			if (dDetail[kName_Contact1].length() <= 0) {
				dDetail[kName_Contact1] = getResources().getString(
						R.string.Agent);
			}
			if (dDetail[kName_Contact2].length() <= 0) {
				dDetail[kName_Contact2] = getResources().getString(
						R.string.Agent);
			}
			if (dDetail[kName_Contact3].length() <= 0) {
				dDetail[kName_Contact3] = getResources().getString(
						R.string.Agent);
			}

			dContactInfo[kName_Contact][0] = getResources().getString(
					R.string.Call) + " " + dDetail[kName_Contact1];
			dContactInfo[kName_Tel][0] = dDetail[kName_Tel1];
			dContactInfo[kName_Contact][1] = getResources().getString(
					R.string.Call) + " " + dDetail[kName_Contact2];
			dContactInfo[kName_Tel][1] = dDetail[kName_Tel2];
			dContactInfo[kName_Contact][2] = getResources().getString(
					R.string.Call) + " " + dDetail[kName_Contact3];
			dContactInfo[kName_Tel][2] = dDetail[kName_Tel3];

			// Each contact row is made visible and clickable only when its phone number is
			// non-empty.
			if (dDetail[kName_Tel1].length() > 0) {
				final String sParam = dDetail[kName_Contact1] + ": "
						+ dDetail[kName_Tel1];
				setContactTextView(R.id.textContact, sParam, "--");
				row1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAlertDialogContact1(v);
					}
				});
				row1.setVisibility(View.VISIBLE);
			}
			if (dDetail[kName_Tel2].length() > 0) {
				final String sParam = dDetail[kName_Contact2] + ": "
						+ dDetail[kName_Tel2];
				setContactTextView(R.id.textContact2, sParam, "--");
				row2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAlertDialogContact2(v);
					}
				});
				row2.setVisibility(View.VISIBLE);
			}
			if (dDetail[kName_Tel3].length() > 0) {
				final String sParam = dDetail[kName_Contact3] + ": "
						+ dDetail[kName_Tel3];
				setContactTextView(R.id.textContact3, sParam, "--");
				row3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAlertDialogContact3(v);
					}
				});
				row3.setVisibility(View.VISIBLE);
			}
			
			// The adapter's data is just the indices 0 to n-1. getView uses the position to read
			// dTranItem directly.
			final ArrayList<Integer> tranlist = new ArrayList<Integer>();
			if (tranItemCount > 0) {
				for (int i = 0; i < tranItemCount; i++) {
					tranlist.add(i);
					// downloadXML allocates a fresh dTranItem for every download, so these
					// in-place rewrites are applied only once per row.
					if (dTranItem[i][kName_Tran_address].length() == 0) {
						dTranItem[i][kName_Tran_address] = "--";
					}
					if (dTranItem[i][kName_Tran_floor].length() == 0) {
						dTranItem[i][kName_Tran_floor] = "--";
					}else{
						dTranItem[i][kName_Tran_floor] = getResources().getString(R.string.Floor__CO) + " " + dTranItem[i][kName_Tran_floor];
					}
					if (dTranItem[i][kName_Tran_blockno].length() == 0) {
						dTranItem[i][kName_Tran_blockno] = "--";
					}else{
						dTranItem[i][kName_Tran_blockno] = getResources().getString(R.string.Unit__CO) + " " + dTranItem[i][kName_Tran_blockno];
					}
					
					// A gross value of "523" becomes "523" followed by a space and the sq_ft
					// string.
					if (dTranItem[i][kName_Tran_gross].length() > 0) {
						Double dp = Double.parseDouble(dTranItem[i][kName_Tran_gross]);
						dTranItem[i][kName_Tran_gross] =  areaFormat.format(dp) + " "+ getResources().getString(R.string.sq_ft);
					}
					
					// This branch tests the language code rather than the locale, and uses two
					// decimals. For example, 1234 becomes "$12.34" in English and "$1,234"
					// otherwise, with the _10T string appended and no space.
					if(dTranItem[i][kName_Tran_price].length() > 0){
						if (Language.getLang(activity).equals("en")){
							double dp = Double.parseDouble(dTranItem[i][kName_Tran_price]) * 0.01;
							dTranItem[i][kName_Tran_price] = amount2dFormat.format(dp) + getResources().getString(R.string._10T);
						} else {
							double dp = Double.parseDouble(dTranItem[i][kName_Tran_price]);
							dTranItem[i][kName_Tran_price] =  amountFormat.format(dp) + getResources().getString(R.string._10T);
						}
					}
				}
				findViewById(R.id.layoutTran).setVisibility(View.VISIBLE);
				
				final tranListAdapter ta = new tranListAdapter(tranlist);
				tranlistview.setAdapter(ta);
			}

			// hide loading at last
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// lastCount 0 means the feed had no item element. Otherwise the detail pane is shown
			// and map setup begins.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
				setUpMapIfNeeded();
			}
		}		
	}
	
	/**
	 * Caches a row's text views in its tag, so reused rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView textTranInput;
		TextView textTranAddress;
		TextView textTranFloor;
		TextView textTranBlock_no;
		TextView textTranGross;
		TextView textTranPrice;
	}

	/**
	 * Wraps an ArrayAdapter of row indices in an EndlessAdapter. Real rows come from dTranItem,
	 * not from the wrapped items.
	 */
	class tranListAdapter extends EndlessAdapter {
		tranListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(PropDetail.this,
					R.layout.tranlistitem, R.id.textAddress, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View pending = getLayoutInflater().inflate(
					R.layout.proptranlistitem, parent, false);

			View tv = pending.findViewById(R.id.layoutListItem);
			tv.setVisibility(View.GONE);

			return pending;
		}

		@Override
		protected boolean cacheInBackground() {
			return true;
		}

		@Override
		protected void appendCachedData() {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < getWrappedAdapter().getCount()) {
				View newView = convertView;
				ViewHolder holder = null;
				if (null == newView) {
					newView = inflater.inflate(R.layout.proptranlistitem, parent, false);
					holder = new ViewHolder();
					holder.textTranInput = newView.findViewById(R.id.textTranInput);
					holder.textTranAddress = newView.findViewById(R.id.textTranAddress);
					holder.textTranFloor = newView.findViewById(R.id.textTranFloor);
					holder.textTranBlock_no = newView.findViewById(R.id.textTranBlock_no);
					holder.textTranGross = newView.findViewById(R.id.textTranGross);
					holder.textTranPrice = newView.findViewById(R.id.textTranPrice);
					newView.setTag(holder);
				} else {
					holder = (ViewHolder) newView.getTag();
				}

				holder.textTranInput.setText(dTranItem[position][kName_Tran_input]);
				holder.textTranAddress.setText(dTranItem[position][kName_Tran_address]);
				holder.textTranFloor.setText(dTranItem[position][kName_Tran_floor]);
				holder.textTranBlock_no.setText(dTranItem[position][kName_Tran_blockno]);
				holder.textTranGross.setText(dTranItem[position][kName_Tran_gross]);
				holder.textTranPrice.setText(dTranItem[position][kName_Tran_price]);

				return (newView);
			}
			return (super.getView(position, convertView, parent));
		}
	}

	/**
	 * Shows a progress dialog, runs checkAuth in the background, and on the UI thread either saves
	 * the login and opens the signed-in menu or clears it and asks again.
	 */
	protected class InitAuthTask extends AsyncTask<Context , Integer, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Context... params) {
			if (!checkAuth()) {
				return "LOGIN_FAIL";
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "", getResources().getString(R.string.Please_wait_DT_DT_DT));
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A failure clears the admin login so stale cached fields cannot pass getLoginStatus.
			if (result.equals("LOGIN_FAIL")) {
				removeAdminLogin();
				if (showAuthDialog) {
					showAuthDialog = false;
					AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	                ad.setTitle(getResources().getString(R.string.Password_is_not_correct_CM_Please_try_again_EM));
	                ad.setPositiveButton(getResources().getString(R.string.Cancel), null);
	                // The button labelled OK is the negative one and reopens the login screen. The
	                // one labelled Cancel only closes the dialog.
	                ad.setNegativeButton(getResources().getString(R.string.OK),
	                	    new DialogInterface.OnClickListener() {
	                	        @Override
	                	        public void onClick(DialogInterface dialog, int which) {
	                	        	login();
	                	        }
	                	    });
	                ad.create().show();
				} else {
					// Without the flag there is no dialog, and the login screen is reopened
					// straight away.
					login();
				}
			} else {
	    		// Saving first means the menu shown next already sees LOGIN_OK.
	    		saveAdminLogin();
				showAuthDialog = false;
				showAlertDialogLoginOK();
			}
			
		}		
	}

	/**
	 * Follows the same dialog flow as InitAuthTask but for the agent keys. On success it saves the
	 * agent login and opens the signed-in menu.
	 */
	protected class InitAgentAuthTask extends AsyncTask<Context , Integer, String> {
		ProgressDialog progressDialog;
		@Override
		protected String doInBackground(Context... params) {
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "", getResources().getString(R.string.Please_wait_DT_DT_DT));
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result.equals("LOGIN_FAIL")) {
				removeAgentLogin();
				if (showAuthDialog) {
					showAuthDialog = false;
					AlertDialog.Builder ad = new AlertDialog.Builder(activity);
	                ad.setTitle(getResources().getString(R.string.Password_is_not_correct_CM_Please_try_again_EM));
	                ad.setPositiveButton(getResources().getString(R.string.Cancel), null);
	                ad.setNegativeButton(getResources().getString(R.string.OK),
	                	    new DialogInterface.OnClickListener() {
	                	        @Override
	                	        public void onClick(DialogInterface dialog, int which) {
	                	        }
	                	    });
	                ad.create().show();
				}
			} else {
	    		saveAgentLogin();
				showAuthDialog = false;
				showAlertDialogLoginOK();
			}
		}		
	}
	
	/**
	 * Runs on the background thread. It fetches and parses the feed into dDetail, dTnphoto,
	 * dLargephoto and dTranItem, and returns false on any exception. lastCount is reset to 0
	 * first, so a failure before parsing counts as no record.
	 */
	public boolean downloadXML() {
		lastCount = 0;
		int intReload = 0;
		if (needsReloadActivity){
			intReload = 1;
		}else{
			intReload = 0;
		}
		
		try {
			URL url;
			// The English endpoint takes no lang parameter, while the other endpoint passes the
			// current language code. Both carry the agtcode, the device info, the ref and the
			// nocache flag.
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				url = new URL("http://feed.realty.example/agent/rss/property_detail2v_en.php"
						+ "?agtcode=" + getResources().getString(R.string.app_agtcode)
						+ "&" + Utils.getDeviceInfoUrl(activity)
						+ "&ref=" + pRef 
						+ "&nocache=" + intReload + "");
			} else {
				url = new URL("http://feed.realty.example/agent/rss/property_detail2v.php"
						+ "?lang=" + Language.getLang(activity)
						+ "&agtcode=" + getResources().getString(R.string.app_agtcode)
						+ "&" + Utils.getDeviceInfoUrl(activity)
						+ "&ref=" + pRef
						+ "&nocache=" + intReload +"");
			}

			// If the parser rejects either feature, the exception is ignored and parsing continues
			// with its defaults.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse external entities where the parser supports these features
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Opening the stream blocks until the server responds, which is why this must stay off
			// the UI thread.
			Document doc = db.parse(new InputSource(url.openStream()));
			doc.getDocumentElement().normalize();

			// Process feed items
			NodeList itemLst = doc.getElementsByTagName("item");
			int numItems = itemLst.getLength();

			int i = 0;
			int tnphotoIndex = 0;
			int largephotoIndex = 0;
			int tranIndex = 0;
			lastCount = itemLst.getLength();
			dDetail = new String[detailFieldCount];
			
			// Array sizes come from counts over the whole document, while filling uses running
			// indexes over the children of each item.
			NodeList tnphoto = doc.getElementsByTagName("tnphoto");
			dTnphoto = new String[tnphoto.getLength()];
			
			NodeList largephoto = doc.getElementsByTagName("largephoto");
			dLargephoto = new String[largephoto.getLength()];
			
			NodeList tranItemLst = doc.getElementsByTagName("tran_item");
			tranItemCount = tranItemLst.getLength();
			dTranItem = new String[tranItemCount][tranItemFieldCount];
			
			for (i = 0; i < numItems; i++) {
				Node item = itemLst.item(i);
				NodeList itemImage = item.getChildNodes();
				int itemFields = itemImage.getLength();
				for (int j = 0; j < itemFields; j++) {
					Node kv = itemImage.item(j);

					String nodeName = kv.getNodeName();
					if (!kv.hasChildNodes()) continue; // an empty element is a field the feed left out
					// Names match in any case. If several items carry the same field, the later
					// value overwrites the earlier one.
					if (nodeName.equalsIgnoreCase("ref")) {
						dDetail[kName_Ref] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("stockno")) {
						dDetail[kName_Stockno] = kv.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("agt_propno")){
						dDetail[kName_AgtPropNo] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("webser")) {
						dDetail[kName_Webser] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("sysid")) {
						dDetail[kName_Sysid] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cbranch")) {
						dDetail[kName_Cbranch] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("update")) {
						dDetail[kName_Update] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("usage")) {
						dDetail[kName_Usage] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("dcode")) {
						dDetail[kName_Dcode] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("district")) {
						dDetail[kName_District] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("street")) {
						dDetail[kName_Street] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cstreet")) {
						dDetail[kName_Cstreet] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("building")) {
						dDetail[kName_Building] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cbuilding")) {
						dDetail[kName_Cbuilding] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("floor")) {
						dDetail[kName_Floor] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("block_no")) {
						dDetail[kName_Block_no] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("gross")) {
						dDetail[kName_Gross] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("saleable")) {
						dDetail[kName_Saleable] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("price")) {
						dDetail[kName_Price] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("hosprice")) {
						dDetail[kName_Hosprice] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("greenform")) {
						dDetail[kName_Greenform] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitpriceg")) {
						dDetail[kName_Unitpriceg] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitprices")) {
						dDetail[kName_Unitprices] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("rent")) {
						dDetail[kName_Rent] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitrentg")) {
						dDetail[kName_Unitrentg] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitrents")) {
						dDetail[kName_Unitrents] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("op")) {
						dDetail[kName_Op] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("le")) {
						dDetail[kName_Le] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("contact1")) {
						dDetail[kName_Contact1] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("contact2")) {
						dDetail[kName_Contact2] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("contact3")) {
						dDetail[kName_Contact3] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("tel1")) {
						dDetail[kName_Tel1] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("tel2")) {
						dDetail[kName_Tel2] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("tel3")) {
						dDetail[kName_Tel3] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("whatsapptel")) {
						dDetail[kName_Whatsapptel] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("facing")) {
						dDetail[kName_Facing] = kv.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("layout")) {
						dDetail[kName_Layout] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("decoration")) {
						dDetail[kName_Decoration] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("rooms")) {
						dDetail[kName_Rooms] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("urate")) {
						dDetail[kName_Urate] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("remark")) {
						dDetail[kName_Remark] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("relatename")) {
						dDetail[kName_Relatename] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("staticmap")) {
						dDetail[kName_Staticmap] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("latitude")) {
						dDetail[kName_Latitude] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("longitude")) {
						dDetail[kName_Longitude] = kv.getFirstChild().getNodeValue().trim();
					}	else if (nodeName.equalsIgnoreCase("tnphoto")) {
						dTnphoto[tnphotoIndex] = kv.getFirstChild().getNodeValue().trim();
						tnphotoIndex++;
					}	else if (nodeName.equalsIgnoreCase("largephoto")) {
						dLargephoto[largephotoIndex] = kv.getFirstChild().getNodeValue().trim();
						largephotoIndex++;
					}	else if (nodeName.equalsIgnoreCase("tran_item")) {
						// Each transaction is read from its own child elements into the next row.
						// Columns it lacks are blanked below so later length() checks are safe.
						NodeList tranImage = kv.getChildNodes();
						int tranFields = tranImage.getLength();
						for (int k = 0; k < tranFields; k++) {
							Node tk = tranImage.item(k);
							String tNodeName = tk.getNodeName();
							if (!tk.hasChildNodes()) continue; // an empty element is a field the feed left out
							if (tNodeName.equalsIgnoreCase("tran_ref")) {
								dTranItem[tranIndex][kName_Tran_ref] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_input")) {
								dTranItem[tranIndex][kName_Tran_input] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_address")) {
								dTranItem[tranIndex][kName_Tran_address] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_floor")) {
								dTranItem[tranIndex][kName_Tran_floor] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_blockno")) {
								dTranItem[tranIndex][kName_Tran_blockno] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_price")) {
								dTranItem[tranIndex][kName_Tran_price] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_gross")) {
								dTranItem[tranIndex][kName_Tran_gross] = tk.getFirstChild().getNodeValue().trim();
							}else if (tNodeName.equalsIgnoreCase("tran_year")) {
								dTranItem[tranIndex][kName_Tran_year] = tk.getFirstChild().getNodeValue().trim();
							}
						}
						
						for (int k = 0; k < tranItemFieldCount; k++) {
							if (dTranItem[tranIndex][k] == null) {
								dTranItem[tranIndex][k] = "";
							}
						}
						
						tranIndex++;
					}
				}
			}

			// Every field the feed omitted becomes "", which the UI code relies on.
			for (int k = 0; k < detailFieldCount; k++) {
				if (dDetail[k] == null)
					dDetail[k] = "";
			}
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			return false;
		}
		return true;
	}

	/**
	 * Passes the raw, unscaled price string to the calculator. mortcal2 does the same with
	 * hosprice.
	 */
	public void mortcal(View v) {
		Intent i = new Intent(this, MortCalEx.class);
		Bundle bPro = new Bundle();
		bPro.putString("price", dDetail[kName_Price]);
		i.putExtras(bPro);
		startActivity(i);
	}

	public void mortcal2(View v) {
		Intent i = new Intent(this, MortCalEx.class);
		Bundle bPro = new Bundle();
		bPro.putString("price", dDetail[kName_Hosprice]);
		i.putExtras(bPro);
		startActivity(i);
	}

	/**
	 * Keeps at most ten recent entries, newest in slot 0. For example, with A, B and C stored,
	 * saving D gives D, A, B, C, while saving B gives B, A, C. When all ten slots are full, the
	 * entry in slot 9 is dropped.
	 */
	public void savePropHis(String pCestate_in) {
		if (pCestate_in.length() <= 0)
			return;
		int i = -1;
		// Defaults to 9 when no empty slot is found, so the shift then starts from the last slot.
		int lastIndex = 9;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		do {
			i++;
			String sid_in_record = prefs.getString("prophis_record" + i, "");
			if (sid_in_record.length() <= 0) {
				lastIndex = i;
				break;
			}
		} while (i < 9);
		i = -1;
		boolean isexist = false;
		// If the value already exists, the shift starts from that slot, so the old copy is
		// overwritten rather than duplicated.
		do {
			i++;
			String sid_in_record = prefs.getString("prophis_record" + i, "");
			if (sid_in_record.equals(pCestate_in)) {
				isexist = true;
				break;
			}
		} while (i < 8);
		if (isexist) {
			lastIndex = i;
		}
		SharedPreferences.Editor edPrefs = prefs.edit();
		// Moves slots lastIndex-1 down to 0 up by one. All writes go through one editor and are
		// applied together.
		for (i = lastIndex; i >= 1; i--) {
			String item_in_record = prefs.getString("prophis_record"
					+ (i - 1), "");
			edPrefs.putString("prophis_record" + i, item_in_record);
		}
		i = 0;
		edPrefs.putString("prophis_record" + i, pCestate_in);
		edPrefs.apply();
	}

	/**
	 * Shows exactly one pane for the selected option.
	 */
	public void changeOption() {
		View layoutDetail = findViewById(R.id.layoutDetail);
		View layoutMap = findViewById(R.id.layoutMap);

		layoutDetail.setVisibility(View.GONE);

		if (this.selectOption == this.optionDetail) {
			layoutDetail.setVisibility(View.VISIBLE);
			layoutMap.setVisibility(View.GONE);
		} else if (this.selectOption == this.optionMap) {
			layoutMap.setVisibility(View.VISIBLE);
			layoutDetail.setVisibility(View.GONE);
		}

	}

	/**
	 * Confirms the call. The OK button is the negative one and sets callNumber before call() reads
	 * it.
	 */
	public void showAlertDialogContact1(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dContactInfo[kName_Contact][0] + "?");
		builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callNumber = 0;
				call();
			}
		});
		builder.setPositiveButton(Language.MyLocalizedString(activity,R.string.Cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void showAlertDialogContact2(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dContactInfo[kName_Contact][1] + "?");
		builder.setNegativeButton(
				Language.MyLocalizedString(activity, R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callNumber = 1;
						call();
					}
				});
		builder.setPositiveButton(Language.MyLocalizedString(activity,
				R.string.Cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void showAlertDialogContact3(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dContactInfo[kName_Contact][2] + "?");
		builder.setNegativeButton(
				Language.MyLocalizedString(activity, R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callNumber = 2;
						call();
					}
				});
		builder.setPositiveButton(Language.MyLocalizedString(activity,
				R.string.Cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void showAlertDialogWhatsapp(View v) {
		// Only acts when the feed supplied a WhatsApp number.
		if (!dDetail[kName_Whatsapptel].equals("")){
			sendWhatsapp(dDetail[kName_Whatsapptel]);
		}
	}

	/**
	 * Prefixes the number with 852 and appends the exported text. The intent is pinned to the
	 * WhatsApp package, so nothing happens if that app cannot resolve it.
	 */
	public void sendWhatsapp(String whatsappNumber) {
		String contactInfo = exportWhatsappText();
		PackageManager pm = activity.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);

		try {
			String url = "https://api.whatsapp.com/send?phone=852" + whatsappNumber + "&text=" + contactInfo;
			sendIntent.setPackage("com.whatsapp");
			sendIntent.setData(Uri.parse(url));
			if (sendIntent.resolveActivity(pm) != null) {
				activity.startActivity(sendIntent);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Without CALL_PHONE it requests the permission and returns. onRequestPermissionsResult calls
	 * back into call() with the same callNumber. An empty number places no call.
	 */
	public void call() {
		final String sPhoneNo = dContactInfo[kName_Tel][callNumber];
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},REQUEST_PERMISSIONS_PHONE_CALL);
            return;
		} else{
			try {
				if (!sPhoneNo.equals("")) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + sPhoneNo));
					startActivity(callIntent);
				}
			} catch (Exception e) {
			}
		}				
	}

	/**
	 * Performs the same permission check and dial as call(), but with the number passed in.
	 */
	public void callagent(final String sPhoneNo) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},REQUEST_PERMISSIONS_PHONE_CALL);
            return;
		} else{
			try {
				if (!sPhoneNo.equals("")) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + sPhoneNo));
					startActivity(callIntent);
				}
			} catch (Exception e) {
			}
		}				
	}

	/**
	 * Shares the same text as shareToFriend through a system chooser.
	 */
	public void agentShare() {

		String agentShareStr = exportToText();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				agentShareStr);
		startActivity(Intent.createChooser(sharingIntent, getResources()
				.getString(R.string.Share_via)));
	}
	
	/**
	 * Builds the share text: agency line, place name, areas, price, rent and detail link. English
	 * tries building, street, cbuilding and cstreet in that order; other locales try cbuilding,
	 * cstreet, building and street.
	 */
	public String exportToText() {
		
		String contactInfo = "";
		String districtName = "";
		
		contactInfo += getResources().getString(R.string.Property_Agency) + "\n";
		if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
			if (dDetail[kName_Building].length() != 0) {
				districtName = dDetail[kName_Building];
			}
			if (districtName.length() == 0) {
				if(dDetail[kName_Street].length() != 0){
					districtName = dDetail[kName_Street];
				}
			}		
			if (districtName.length() == 0) {
				if(dDetail[kName_Cbuilding].length() != 0){
					districtName = dDetail[kName_Cbuilding];
				}
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Cstreet].length() != 0) {
					districtName = dDetail[kName_Cstreet];
				}
			}
		}else{
			if(dDetail[kName_Cbuilding].length() != 0){
				districtName = dDetail[kName_Cbuilding];
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Cstreet].length() != 0) {
					districtName = dDetail[kName_Cstreet];
				}
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Building].length() != 0) {
					districtName = dDetail[kName_Building];
				}
			}
			if (districtName.length() == 0) {
				if(dDetail[kName_Street].length() != 0){
					districtName = dDetail[kName_Street];
				}
			}
		}
		contactInfo += districtName + "\n";
		
		if (dDetail[kName_Gross].length() != 0) {
			Double d = Double.parseDouble(dDetail[kName_Gross]);
			contactInfo += getResources().getString(R.string.Gross_Area_CO) + areaFormat.format(d) + Language.MyLocalizedString(activity,R.string.sq_ft) + "\n";
		}
		if (dDetail[kName_Saleable].length()!= 0) {
			Double d = Double.parseDouble(dDetail[kName_Saleable]);
			contactInfo += getResources().getString(R.string.Saleable_Area_CO) + areaFormat.format(d) + Language.MyLocalizedString(activity,R.string.sq_ft) + "\n";
		}
		
		if (dDetail[kName_Price].length() != 0) {
			Double d = Double.parseDouble(dDetail[kName_Price]);
			// English again scales by 0.01 with three decimals and labels the value with the
			// Million string; other locales use the _10T string.
			if(Language.getLocale(activity).equals(Locale.ENGLISH)){
				d = d*0.01;
				contactInfo += getResources().getString(R.string.Price_CO) + amount3dFormat.format(d)+ " "+ Language.MyLocalizedString(activity,R.string.Million) + "\n";
			} else {
				contactInfo += getResources().getString(R.string.Price_CO) + amountFormat.format(d)+ Language.MyLocalizedString(activity,R.string._10T) + "\n";
			}
		}
		
		if (dDetail[kName_Rent].length()!= 0) {
			Double d = Double.parseDouble(dDetail[kName_Rent]);
			contactInfo += getResources().getString(R.string.Rent_CO) + amountFormat.format(d) + "\n";
		}
		contactInfo += getResources().getString(R.string.Detail_CO) + getResources().getString(R.string.website)
				+ "property_detail.php?ref="+pRef;
		return contactInfo;
	}
	
	/**
	 * Produces the same text as exportToText, with an extra stock reference line after the agency
	 * name.
	 */
	public String exportWhatsappText() {
		
		String contactInfo = "";
		String districtName = "";
		
		contactInfo += getResources().getString(R.string.Property_Agency) + "\n";
		contactInfo += Language.MyLocalizedString(activity,R.string.Ref_DT__CO) + dDetail[kName_Stockno] + "\n";
		if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
			if (dDetail[kName_Building].length() != 0) {
				districtName = dDetail[kName_Building];
			}
			if (districtName.length() == 0) {
				if(dDetail[kName_Street].length() != 0){
					districtName = dDetail[kName_Street];
				}
			}		
			if (districtName.length() == 0) {
				if(dDetail[kName_Cbuilding].length() != 0){
					districtName = dDetail[kName_Cbuilding];
				}
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Cstreet].length() != 0) {
					districtName = dDetail[kName_Cstreet];
				}
			}
		}else{
			if(dDetail[kName_Cbuilding].length() != 0){
				districtName = dDetail[kName_Cbuilding];
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Cstreet].length() != 0) {
					districtName = dDetail[kName_Cstreet];
				}
			}
			if (districtName.length() == 0) {
				if (dDetail[kName_Building].length() != 0) {
					districtName = dDetail[kName_Building];
				}
			}
			if (districtName.length() == 0) {
				if(dDetail[kName_Street].length() != 0){
					districtName = dDetail[kName_Street];
				}
			}
		}
		contactInfo += districtName + "\n";
		
		if (dDetail[kName_Gross].length() != 0) {
			Double d = Double.parseDouble(dDetail[kName_Gross]);
			contactInfo += getResources().getString(R.string.Gross_Area_CO) + areaFormat.format(d) + Language.MyLocalizedString(activity,R.string.sq_ft) + "\n";
		}
		if (dDetail[kName_Saleable].length()!= 0) {
			Double d = Double.parseDouble(dDetail[kName_Saleable]);
			contactInfo += getResources().getString(R.string.Saleable_Area_CO) + areaFormat.format(d) + Language.MyLocalizedString(activity,R.string.sq_ft) + "\n";
		}
		
		if (dDetail[kName_Price].length() != 0) {
			Double d = Double.parseDouble(dDetail[kName_Price]);
			if(Language.getLocale(activity).equals(Locale.ENGLISH)){
				d = d*0.01;
				contactInfo += getResources().getString(R.string.Price_CO) + amount3dFormat.format(d)+ " "+ Language.MyLocalizedString(activity,R.string.Million) + "\n";
			} else {
				contactInfo += getResources().getString(R.string.Price_CO) + amountFormat.format(d)+ Language.MyLocalizedString(activity,R.string._10T) + "\n";
			}
		}
		
		if (dDetail[kName_Rent].length()!= 0) {
			Double d = Double.parseDouble(dDetail[kName_Rent]);
			contactInfo += getResources().getString(R.string.Rent_CO) + amountFormat.format(d) + "\n";
		}
		contactInfo += getResources().getString(R.string.Detail_CO) + getResources().getString(R.string.website)
				+ "property_detail.php?ref="+pRef;
		return contactInfo;
	}
	
	/**
	 * The view argument is not read, which lets the menu call this with null.
	 */
	public void shareToFriend(View v){
		String contactInfo = exportToText();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				contactInfo);
		startActivity(Intent.createChooser(sharingIntent, getResources()
				.getString(R.string.Share_via)));
	} 
	
    /**
     * One page per large photo. Each page holds an ImageView, which the downloader fills, over its
     * loading layout.
     */
    class SamplePagerAdapter extends PagerAdapter {
    	
    	ImageView img;
        @Override
        public int getCount() {
            return dLargephoto.length;
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
 
        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // The page is inflated without a parent and added to the container at the end.
            ViewGroup lLayout = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.photopageritem, null);
 
            img = new ImageView(container.getContext());
            View layoutLoading = lLayout.findViewById(R.id.layoutLoading);
            // The page's loading view is stored as the image's tag before the download starts.
            img.setTag(layoutLoading);
            imageDownloader.download(dLargephoto[position], img);
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			img.setAdjustViewBounds(true);
			img.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        Intent showImageIntent = new Intent(PropDetail.this, PhotoViewerV2.class);
	                Bundle bZoom = new Bundle();
	                // Clicking an image opens the viewer with the whole photo list and the tapped
	                // position.
	                bZoom.putStringArray("photo", dLargephoto);
	                bZoom.putInt("thisposition", position);
	                showImageIntent.putExtras(bZoom);
	                PropDetail.this.startActivity(showImageIntent);
			    }
			});
			lLayout.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Keeps the loading layout drawn above the image.
			layoutLoading.bringToFront();
            container.addView(lLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            return lLayout;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private TextView[] dots;
    private int dotsCount;
    LinearLayout dotsLayout;
    /**
     * Builds one bullet TextView per photo, each of which jumps to its page when tapped. Any
     * exception is swallowed, leaving the pager without dots. dots[0] exists because this runs
     * only when there is at least one photo.
     */
    private void setUiPageViewController() {

    	try{
	        dotsLayout = findViewById(R.id.photoPagerCountDots);
	        dotsCount = dLargephoto.length;
	        dots = new TextView[dotsCount];
	 
	        for(int i = 0; i < dotsCount; i++){
	            dots[i] = new TextView(this);
	            dots[i].setText(Html.fromHtml("&#8226;"));
	            dots[i].setTextSize(30);
	            dots[i].setTextColor(ContextCompat.getColor(activity,R.color.dotUnSelectColor));
	            dots[i].setClickable(true);
				final int page = i;
				dots[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mViewPager.setCurrentItem(page, true);
					}
				});
	            dotsLayout.addView(dots[i]);
	        }
	        dots[0].setTextColor(ContextCompat.getColor(activity,R.color.dotSelectColor));
	        ((TextView)findViewById(R.id.textHeaderPhotono)).setText("1/"+dotsCount);
    	}catch (Exception e) {

    	}
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map and places the property marker once the map is delivered.
		if (googleMap != null){
			mMap = googleMap;
			setUpMap();
		}
	}
	
	/**
	 * Called only after a successful load. The first call requests the map asynchronously; later
	 * calls reuse the stored map.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
        } else {
        	setUpMap();
        }
    }
	
    /**
     * Creates the location client that current-location tracking needs.
     */
    public void setUpMap(){
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	
		// A marker is placed only when both coordinates are present. It is titled with the
		// locale-preferred building name, and the camera zooms to level 18.
		if (dDetail[kName_Latitude].length() > 0 & dDetail[kName_Longitude].length() > 0){
			double tlatitude = Double.parseDouble(dDetail[kName_Latitude]);
			double tlongitude = Double.parseDouble(dDetail[kName_Longitude]);
			LatLng propertyLatLng = new LatLng(tlatitude, tlongitude);
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				mMap.addMarker(new MarkerOptions().position(propertyLatLng).title(dDetail[kName_Building]));
			}else{
				mMap.addMarker(new MarkerOptions().position(propertyLatLng).title(dDetail[kName_Cbuilding]));
			}
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(propertyLatLng, 18));
		}
    }
    
    public void streetview(View v) {
    	// If no app handles the street-view intent, the resulting exception becomes a toast asking
    	// to install Google Maps.
    	try{
	    	Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + dDetail[kName_Latitude] + "," + dDetail[kName_Longitude] + "&key=YOUR_API_KEY&cbp=1,0,,0,1.0");
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			startActivity(mapIntent);		
    	}catch(Exception e) {
    		Toast.makeText(this, this.getResources().getString(R.string.Please_Install_Google_Map), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The order matters: the request must exist before the settings check and the update request
     * read it. The settings check is asynchronous and does not delay the update request.
     */
    public void goCurrentLocation(View v) {
    	checkForLocationRequest();
    	checkForLocationSettings();
		callCurrentLocation();
    }
    
    public void checkForLocationRequest() {
    	locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Only RESOLUTION_REQUIRED is handled, by showing the system dialog that asks to enable
     * location. Other status codes are ignored.
     */
    public void checkForLocationSettings() {
    	try
    	{
	        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
	        builder.addLocationRequest(locationRequest);
	        Task<LocationSettingsResponse> task =
	                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

	        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
	            @Override
	            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

	            }
	        });

	        task.addOnFailureListener(this, new OnFailureListener() {
	            @Override
	            public void onFailure(Exception e) {
	                int statusCode = ((ApiException)e).getStatusCode();
	                switch (statusCode) {
	                    case CommonStatusCodes.RESOLUTION_REQUIRED:
	                        try {
	                            // Show the dialog by calling startResolutionForResult()
	                            ResolvableApiException resolvable = (ResolvableApiException) e;
	                            resolvable.startResolutionForResult(PropDetail.this, REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE);

	                        } catch (IntentSender.SendIntentException sendEx) {
	                            // Ignore the error.
	                            sendEx.printStackTrace();
	                        }
	                        break;
	                }
	            }
	        });	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * On API 23 and above, with a target of 23 or higher and no fine-location permission, it
     * requests permission and returns. The grant re-enters here. Any earlier callback is removed
     * first, so only one stream of updates runs.
     */
    public void callCurrentLocation() {
    	try{
            if (Build.VERSION.SDK_INT >= 23) {
                int targetSdkVersion = 0;
                try {
                    final PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 );
                    targetSdkVersion = info.applicationInfo.targetSdkVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if(targetSdkVersion >= 23) {
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE);
                        return;
                    }
                }
            }
	        if (locationCallback != null) {
	        	mFusedLocationClient.removeLocationUpdates(locationCallback);
	        }
	        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
	            @Override
	            public void onLocationResult(LocationResult locationResult) {
	                 
	            	// Each fix replaces the previous marker with a new one and pans the camera to
	            	// it.
	            	currentLocation = locationResult.getLastLocation();
					if (mCurrLocationMarker != null) {
	                    mCurrLocationMarker.remove();
	                }
	     
	                //Place current location marker
	                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
	                MarkerOptions markerOptions = new MarkerOptions();
	                markerOptions.position(latLng);
	                markerOptions.title(getResources().getString(R.string.Current_Location));
	                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
	                mCurrLocationMarker = mMap.addMarker(markerOptions);
	     
	                //move map camera
	                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	            }
	        }, Looper.myLooper());
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    }
    
    /**
     * Asks for fine and coarse location together under the given request code.
     */
    private void startLocationPermissionRequest(int requestCode){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                requestCode);
    }

    private void requestPermissions(int requestPermissionsRequestCode) {
    	startLocationPermissionRequest(requestPermissionsRequestCode);
    }

    /**
     * Dispatches on the request code and checks only the first result. A grant re-runs the action
     * that asked for it; a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

    	if (requestCode == REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	callCurrentLocation();
        	} else {
        		Toast.makeText(this, getResources().getString(R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
        	}
    	} else if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		call();
        	} else {
        		Toast.makeText(this, getResources().getString(R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
        	}    	
    	} else if (requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		openCamera();
        	} else {
        		Toast.makeText(this, getResources().getString(R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
        	}    	
    	}
    }
}
