/*
 * Shows recommended apps on a paged workspace, with a fixed four screens that each hold one
 * category's apps, plus a page indicator and a loading spinner. setApps and addApps merge entries
 * into a list kept sorted by locale title, then updateWorkspace rebuilds every screen and places
 * each app in the next free cell of its category's screen. updateApps instead passes install or
 * removal events to the shared RecAppsManager before rebuilding. setLauncher must run after
 * inflation and before any list update, because it supplies the inflater and icon cache used to
 * build app views. Clicking an app opens a market search for an uninstalled entry or launches the
 * installed activity.
 */
package com.android.rui.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.rui.launcher.recapp.RecAppDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * recommend apps view
 */
public class RecApps2D extends RelativeLayout implements RecAppsView, View.OnClickListener
, View.OnKeyListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "Launcher.RecApps2D";
	/**
	 * Type codes shared by updateAppList and checkAppList; a type passed to updateApps must be one
	 * of these or it is ignored.
	 */
	private static final int TYPE_ADD = 0;
	private static final int TYPE_REMOVE = 1;
	
	private static final String BLANK = " ";
	private static final String SELECT_PNAME = "pname:";
	private static final String SELECT_PUB = "pub:";
	
	/**
	 * Chosen once when the class loads: older platforms get the search host with a query, newer
	 * ones the details host with an id, and buildSearchUri takes the details branch only for
	 * "?id=".
	 */
	private static final String MARKET_HOST = Utilities.isUnderFroyo() ? "search" : "details";
    private static final String MARKET_SELECTS = Utilities.isUnderFroyo() ? "?q=" : "?id=";
	
	//Grid
	private int ROW = 0;
	/**
	 * Cells per screen are ROW times COLUMN; both are read in the constructor.
	 */
	private int COLUMN = 0;

	//Views
	private LayoutInflater mInflater;
	private Launcher mLauncher;
	private IconCache mIconCache;
	private RecAppsWorkspace mRecAppsWorkspace;
	private LinearLayout indicator;
	private ProgressBar mProgressBar;
	
	private final RecAppsManager mRecAppsManager = RecAppsManager.getInstance();
	/**
	 * Kept ordered by RecAppDB's name comparator so binarySearch in updateAppList can find
	 * insertion points.
	 */
	private ArrayList<RecAppInfo> mRecAppsList = new ArrayList<RecAppInfo>();
	/**
	 * Next free cell {row, column} for each category key during one rebuild; it is cleared
	 * afterwards so the next rebuild starts every category at cell 0.
	 */
	private HashMap<String, int[]> mScreenCellXY = new HashMap<String, int[]>();
	
	private boolean mChineseLocale;
	
	public RecApps2D(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RecApps2D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.AllAppsView, 0, 0);
		// Both grid sizes default to 4 when the attribute is absent, giving 16 cells per screen.
		ROW = ta.getInt(R.styleable.AllAppsView_rows, 4);
		COLUMN = ta.getInt(R.styleable.AllAppsView_columns, 4);
		ta.recycle();
		
		setSoundEffectsEnabled(false);
	}
	
	
	// ========================================================
	// ============= RecAppsView Interface Methods ============
	// ========================================================
	@Override
	protected void onFinishInflate() {
		try {
			// A missing workspace is turned into NotFoundException so that one catch logs any
			// missing layout piece; the key listener below is registered either way.
			mRecAppsWorkspace = (RecAppsWorkspace) findViewWithTag("rec_app_workspace");
			if (mRecAppsWorkspace == null) {
				throw new Resources.NotFoundException();
			}
			mRecAppsWorkspace.setHapticFeedbackEnabled(false);
			
			RelativeLayout group = (RelativeLayout) findViewById(R.id.indicator_layout);
			indicator = (LinearLayout) group.findViewById(R.id.rec_category_indicator);
			TextView categoryView = (TextView) findViewById(R.id.category_name);
			mRecAppsWorkspace.setIndicators(indicator,categoryView);
			mProgressBar = (ProgressBar) findViewById(R.id.recapps_loading);

		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Can't find necessary layout elements for RecApps2D");
		}
		
		setOnKeyListener(this);
	}
	
	@Override
	public void setLauncher(Launcher launcher) {
		// Must precede setApps or addApps, since initWorkspace and createAppView use mInflater and
		// mIconCache.
		mLauncher = launcher;
		mIconCache = launcher.getIconCache();
		mInflater = launcher.getLayoutInflater();
		mRecAppsWorkspace.setLauncher(launcher);
	}
	
	@Override
	public void setDragController(DragController dragger) {
		
	}
	
	public void setLocale(boolean chinese) {
		mChineseLocale = chinese;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back closes the app tabs only while this view is visible; other keys are not consumed.
		if (!isVisible()) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mLauncher.closeAppTabs(true);
			return true;
		}
		return false;
	}
	
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// When we gain focus, set our internal focus on the workspace
		if (gainFocus) {
			mRecAppsWorkspace.requestFocus();
		}
	}

	@Override
	public void setApps(ArrayList<RecAppInfo> list) {
		if (DEBUG) {
			Log.v(TAG, " --- set rec apps ---");
		}
		// setApps replaces the list, while addApps merges into the existing one; both rebuild
		// every screen.
		mRecAppsList.clear();
		updateAppList(list, TYPE_ADD);
		updateWorkspace();
	}
	
	@Override
	public void addApps(ArrayList<RecAppInfo> list) {
		if (DEBUG) {
			Log.v(TAG, " --- add rec apps ---");
		}
		updateAppList(list, TYPE_ADD);
		updateWorkspace();
	}
	
	@Override
	public void updateApps(ArrayList<ApplicationInfo> apps, int type) {
		if (DEBUG) {
			Log.v(TAG, " --- update apps ---");
		}
		// Only the manager's install status changes here; mRecAppsList is not edited before the
		// screens are rebuilt.
		checkAppList(apps, type);
		updateWorkspace();
	}

	@Override
	public void surrender() {
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}


	// ========================================================
	// =========== View.OnClickListener Interface Methods ======
	// ========================================================

	@Override
	public void onClick(View v) {
		// The tag is the RecAppInfo set in createAppView. Only UNINSTALLED entries go to the
		// market; any other status, including 0, launches the component.
		RecAppInfo app = (RecAppInfo) v.getTag();
		if (app.installed == RecAppInfo.UNINSTALLED) {
			Uri uri = RecAppsManager.buildSearchUriByPackage(app);
			Log.d(TAG, " search uri : " + uri.toString());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				mLauncher.startActivity(it);
			} catch (ActivityNotFoundException anf) {
				Toast toast = Toast.makeText(mLauncher,
						R.string.no_market, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setComponent(app.getComponentName());
			mLauncher.startActivitySafely(intent, app);
		}
	}
	
	// ========================================================
	// ======================= Private =======================
	// ========================================================
	private void updateAppList(ArrayList<RecAppInfo> list, int type) {
		// mRecAppsList must already be ordered by the same comparator and locale flag, or
		// binarySearch results are undefined. A miss returns -(insertion point) - 1, so -3 becomes
		// index 2; a hit inserts at the found index, so duplicate names are kept. Types other than
		// TYPE_ADD do nothing.
		int N = list.size();
		switch (type) {
		case TYPE_ADD:
			for (int i = 0; i < N; i++) {
				RecAppInfo appInfo = list.get(i);
				int index = Collections.binarySearch(mRecAppsList,
						appInfo, RecAppDB.getAppNameComparator(null, mChineseLocale));
				if (index < 0) {
					index = -(index + 1);
				}
				mRecAppsList.add(index, appInfo);
			}
			break;

		default:
			break;
		}
	}
	
	private void updateWorkspace() {
		// Each rebuild hides the spinner, discards all screens, lays out every app again and then
		// resets the cell cursors.
		hideProgressBar();
		// Fixed at four screens, so only categories "1" to "4" map to existing screens 0 to 3.
		int screen = 4;
		int maxSize = COLUMN * ROW;
		initWorkspace(screen);
		
		int N = mRecAppsList.size();
		for (int i = 0; i < N; i++) {
			updateWorkspaceScreen(mRecAppsList.get(i), maxSize);
		}
		
		mScreenCellXY.clear();
		// Re-applies the workspace's current screen index after its children were replaced.
		mRecAppsWorkspace.setCurrentScreen(mRecAppsWorkspace.getCurrentScreen());
	}
	
	/**
	 * add the app to the next free cell of the screen of its category
	 * 
	 * @param app
	 * @param maxSize
	 */
	private void updateWorkspaceScreen(RecAppInfo app, int maxSize) {
		if (app != null) {
			String category = app.getCategory();
			// The category must be a numeric string: "2" maps to screen 1, and a non-numeric value
			// throws NumberFormatException from Integer.valueOf.
			int newScreen = Integer.valueOf(category).intValue() - 1;
			int[] screenCell = mScreenCellXY.get(category);
			if (screenCell == null || screenCell.length == 0) {
				screenCell = new int[2];
			}
			int row = screenCell[0];
			int column = screenCell[1];
			
			// With COLUMN 4, the cursor row 1, column 3 gives index 7; the app goes to that cell
			// and the cursor moves to index 8, which is row 2, column 0.
			int index = row * COLUMN + column;
			// Once a category's cursor reaches ROW * COLUMN, its remaining apps get no view.
			if (index < maxSize) {
				View app_boxed = createAppView((ViewGroup) mRecAppsWorkspace.getChildAt(newScreen), app);
				mRecAppsWorkspace.addInScreen(app_boxed, newScreen, column, row, false);
				
				index++;
				// Advances to the next cell. After the last cell the cursor stays past it, so with
				// ROW = COLUMN = 4 a category's 17th app is not placed over its first.
				row = index / COLUMN;
				column = index  % COLUMN;
				screenCell[0] = row;
				screenCell[1] = column;
				mScreenCellXY.put(category, screenCell);
			}
		}
	}
	
	/**
	 * Lays a whole list out on one screen in list order and stops after maxSize entries.
	 */
	private void updateWorkspaceScreen(int screen, int maxSize, List<RecAppInfo> list) {
		int N = list.size();
		for (int i = 0; i < N; i++) {
			if (i >= maxSize) {
				break;
			}
			// Same cell rule as the per-app placement: row is i / COLUMN, column is i modulo
			// COLUMN.
			int row = i / COLUMN;
			if (row >= ROW) {
				row -= ROW;
			}
			int column = i  % COLUMN;
			RecAppInfo info = list.get(i);
			View app_boxed = createAppView((ViewGroup) mRecAppsWorkspace.getChildAt(screen), info);
			mRecAppsWorkspace.addInScreen(app_boxed, screen, column, row, false);
		}
	}
	
	/**
	 * update the installed status of the given apps
	 * 
	 * @param appModelList
	 * @param type
	 */
	private void checkAppList(ArrayList<ApplicationInfo> appModelList, int type) {
		// A null list or an unknown type changes nothing; TYPE_ADD marks each component INSTALLED
		// and TYPE_REMOVE marks it UNINSTALLED through the manager.
		if (appModelList == null) {
			return;
		}
		boolean installed = true;
		switch (type) {
		case TYPE_ADD:
			installed = true;
			break;
		case TYPE_REMOVE:
			installed = false;
			break;
		default:
			return;
		}
		int status = installed ? RecAppInfo.INSTALLED : RecAppInfo.UNINSTALLED;
		int N = appModelList.size();
		for (int i = 0; i < N; i++) {
			ApplicationInfo model = appModelList.get(i);
			ComponentName cn = model.componentName;
			Log.e(TAG + " update componmentName : ", cn.getPackageName() + " | " + cn.getClassName()); 
			mRecAppsManager.updateApp(cn, status);
		}
	}

	// ========================================================
	// ====================== Views ===========================
	// ========================================================
	private void initWorkspace(int screenCount) {
		// Inflates one indicator item per screen, so the indicator count always matches the screen
		// count.
		indicator.removeAllViews();
		mRecAppsWorkspace.removeAllViews();
		for (int j = 0; j < screenCount; j++) {
			View indicator_item = mInflater.inflate(R.layout.indicator_item,
					null);
			indicator.addView(indicator_item);

			View appScreen = mInflater.inflate(
					R.layout.all_apps_screen, null);
			mRecAppsWorkspace.addView(appScreen);
		}
	}
	
	private View createAppView(ViewGroup parent, RecAppInfo model) {
		// The parent is passed only for layout parameters and is not attached here; addInScreen
		// places the view.
		final RelativeLayout app_boxed = (RelativeLayout) mInflater
				.inflate(R.layout.rec_app_boxed, parent, false);
		
		// status mark shown for apps that are not installed
		ImageView not_play = (ImageView)app_boxed.findViewById(R.id.rec_status_view);
		not_play.setVisibility(model.installed == RecAppInfo.UNINSTALLED ? View.VISIBLE : View.GONE);
		
		TextView app_title = (TextView)app_boxed.findViewById(R.id.rec_appview);
		Bitmap iconBitmap = model.getIcon(mIconCache);
		// DENSITY_NONE keeps the bitmap from being rescaled by the drawable. The entry must carry
		// a non-null icon bitmap for this call.
		iconBitmap.setDensity( Bitmap.DENSITY_NONE );
		Drawable icon = new BitmapDrawable(getContext().getResources(), iconBitmap);
		app_title.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		app_title.setText(model.getTitleByLocale(mChineseLocale));

		// The click listener and tag go on the title view, which is the view onClick receives.
		app_title.setOnClickListener(this);
		app_title.setTag(model);
		
		return app_boxed;
	}
	
	private Uri buildSearchUri(String scheme, String host, String selectType, String keyword,
			String packageName, String publisher) {
		StringBuilder builder = new StringBuilder();
		builder.append(scheme);
		builder.append("://");
		builder.append(host);
		builder.append(selectType);
        if (selectType.equalsIgnoreCase("?id=")) {
        	// goto app details					
			builder.append(packageName);
			builder.append(BLANK);
		} else {
			// search keyword
			if (keyword != null) {
				builder.append(keyword);
				builder.append(BLANK);
			}
			// Package name
			if (packageName != null) {
				builder.append(SELECT_PNAME);
				builder.append(packageName);
				builder.append(BLANK);
			}
			// publisher
			if (publisher != null) {
				builder.append(SELECT_PUB);
				builder.append(publisher);
			}
		}
		if (DEBUG) {
			Log.d(TAG, "search uri : " + builder.toString());
		}
		return Uri.parse(builder.toString().trim());
	}

	// ========================================================
	// ====================== All Apps workspace ==============
	// ========================================================
	
	@Override
	public void dumpState() {
		// Dumps the manager's full list, not the list this view displays.
		RecAppInfo.dumpRecAppsInfoList(TAG, "mRecAllAppsList", mRecAppsManager.mRecAllAppsList);
	}
	
	public void setCurrentScreen(int whichScreen){
		mRecAppsWorkspace.setCurrentScreen(whichScreen);
	}
	
	public int getCurrentScreen(){
		return mRecAppsWorkspace.getCurrentScreen();
	}
	
	private void hideProgressBar() {
		if (mProgressBar != null)
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public void showProgressBar() {
		// The spinner is shown only while no apps have been loaded yet; updateWorkspace hides it
		// on every rebuild.
		if (mRecAppsList != null && mRecAppsList.size() == 0
				&& mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

}
