/*
 * Holds one recommended app: its component, category, install status and a two-part title, one
 * part Chinese and one English. setTitle splits a "Chinese|English" string into the two title
 * fields, getTitle joins them again, and getTitleByLocale picks one part and falls back to the
 * other when the chosen one is empty. Both setComponentName overloads keep the ComponentName and
 * the package and class strings in step, and getComponentName builds the ComponentName from those
 * strings when none is set. onAddToDatabase writes the stored columns, and DisplaySortComparator
 * orders entries by install status or by locale title through a Collator.
 */
package com.android.rui.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

public class RecAppInfo extends IconItemInfo {
	/**
	 * Values held in installed and checked by the view code; a new entry that no constructor or
	 * setter has given a status keeps the int default 0, which matches neither value.
	 */
	public static final int INSTALLED = 1;
	public static final int UNINSTALLED = -1;

    static final String CATEGORY_GAMES = "game";
    static final String CATEGORY_AMUSEMENT = "amusement";
    static final String CATEGORY_TOOLS = "tools";
    static final String CATEGORY_NECESSARY = "necessary";
    
	ComponentName componentName;
	String packageName;
	String className;
	String category;

	CharSequence simpleCHTitle = "";
	CharSequence enTitle = "";
	
	String appVersion;
	int installed;
	int marketType;
	Bitmap reflectedIcon;
	
	// PoJo Object
	public RecAppInfo() {
		// Empty defaults let getTitleByLocale and the title setters call length() and toString()
		// on both titles without null checks.
		title = "";
		simpleCHTitle = "";
		enTitle = "";
	}
	
	/**
	 * Copies the titles, package, class, category, status and reflected icon; componentName is
	 * left null, so the first getComponentName builds it from the copied package and class names.
	 */
	public RecAppInfo(RecAppInfo info) {
		super(info);
		this.simpleCHTitle = info.simpleCHTitle;
		this.enTitle = info.enTitle;
		this.packageName = info.packageName;
		this.className = info.className;
		this.category = info.getCategory();
		this.installed = info.installed;
		reflectedIcon = info.reflectedIcon;
	}
	
	public RecAppInfo(String packagename, String clzName) {
		super();
		setComponentName(packagename, clzName);
	}

	/**
	 * setComponentName(ComponentName) also fills packageName and className from the component, so
	 * the component must be non-null.
	 */
	public RecAppInfo(ComponentName component, String category,int installed) {
		super();
		this.category = category;
		this.installed = installed;
		setComponentName(component);
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Also reparses the text into the Chinese and English parts, so toptitle must be non-null
	 * because toString is called on it.
	 */
	public void setTitle(CharSequence toptitle) {
		super.setTitle(toptitle);
		initTitle(toptitle.toString());
	}
	
	/**
	 * the format of title is like "中文标题|English"
	 * @param title
	 */
	private void initTitle(String title) {
		// Null or empty input leaves both parts as they were.
		if (title == null || title.length() == 0) {
			return;
		}
		
		// For example, "Abc | Xyz" gives "Abc" and "Xyz", "Abc|" takes the else branch and gives
		// an empty English part, and "Abc" with no bar also clears the English part.
		int delimiter = title.indexOf("|");
		if(delimiter == -1) {
			simpleCHTitle = title.trim();
			enTitle = "";
			return;
		}
		
		simpleCHTitle = title.substring(0, delimiter).trim();
		if (delimiter < title.length() -1) {
			enTitle = title.substring(delimiter + 1, title.length()).trim();
		} else {
			enTitle = ""; 
		}
	}
	
	/**
	 * the format of title is like "中文标题|English"
	 */
	public CharSequence getTitle() {
		// The bar is always present, so an entry with only a Chinese part returns "Abc|", and
		// passing that back to setTitle yields the same two parts.
		return simpleCHTitle + "|" + enTitle;
	}
	
	/**
	 * With isChinese false and an empty English part this returns the Chinese part, and the
	 * reverse holds as well; it returns "" only when both parts are empty.
	 */
	public CharSequence getTitleByLocale(boolean isChinese) {
		CharSequence title;
		if (isChinese) {
			title = simpleCHTitle;
		} else {
			title = enTitle;
		}
		if (title.length() == 0) {
			title = simpleCHTitle;
		}
		if (title.length() == 0) {
			title = enTitle;
		}
		return title;
	}
	
	public CharSequence getSimpleChineseTitle() {
		return this.simpleCHTitle;
	}
	
	public void setSimpleChineseTitle(CharSequence simplechTitle) {
		if (simplechTitle == null) {
			return;
		}
		// A Chinese title equal to the current English one, ignoring case, is dropped so the two
		// parts stay distinct; setEnTitle applies the same rule in reverse.
		if (simplechTitle.toString().equalsIgnoreCase(enTitle.toString())) {
			return;
		}
		this.simpleCHTitle = simplechTitle;
	}
	
	public CharSequence getEnTitle() {
		return enTitle;
	}
	
	public void setEnTitle(CharSequence enTitle) {
		if (enTitle == null) {
			return;
		}
		if (enTitle.toString().equalsIgnoreCase(simpleCHTitle.toString())) {
			return;
		}
		this.enTitle = enTitle;
	}


	
	public String getPackageName() {
		return this.packageName;
	}
	
	public void setPackageName(String pkName) {
		this.packageName = pkName;
	}
	
	public String getClassName() {
		return this.className;
	}
	
	public void setClassName(String clzName) {
		this.className = clzName;
	}

	/**
	 * Builds the ComponentName from the stored package and class names the first time it is
	 * needed.
	 */
	public ComponentName getComponentName() {
		if (this.componentName == null) {
			setComponentName(this.packageName, this.className);
		}
		return this.componentName;
	}

	public void setComponentName(String packagename, String clzName) {
		this.packageName = packagename;
		this.className = clzName;
		this.componentName = new ComponentName(packagename, clzName);
	}

	public void setComponentName(ComponentName component) {
		this.componentName = component;
		this.packageName = component.getPackageName();
		this.className = component.getClassName();
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setInstalled(int installed) {
		this.installed = installed;
	}

	public int getInstalled() {
		return this.installed;
	}
	
	public String getAppVersion() {
		return this.appVersion;
	}
	
	public void setAppVersion(String version) {
		this.appVersion = version;
	}
	
	public int getMarketType() {
		return this.marketType;
	}
	
	public void setMarketType(int type) {
		this.marketType = type;
	}
	
	public Bitmap getIcon(IconCache iconCache) {
		return this.iconBitmap;
	}

	public void setReflectedIcon(Bitmap icon) {
		this.reflectedIcon = icon;
	}
	
	public Bitmap getReflectedIcon(){
		return this.reflectedIcon;
	}
	
	/**
	 * The icon column is written only when a bitmap is present; appVersion, marketType and the
	 * reflected icon are not stored.
	 */
	@Override
	public void onAddToDatabase(ContentValues values) {
		values.put("title", title != null ? title
				.toString() : null);
		if (this.iconBitmap != null) {
			writeBitmap(values, "icon", this.iconBitmap);
		}
		values.put("packageName", this.packageName);
		values.put("className", this.className);
		values.put("installed", this.installed);
		values.put("category", this.category);
	}

	/**
	 * With sortByStatus the installed codes are compared as text through the Collator; otherwise
	 * each entry's locale title is compared.
	 */
	public static class DisplaySortComparator implements
			Comparator<RecAppInfo> {
		private final Collator sCollator = Collator.getInstance();
		private boolean isChinese;
		private boolean isSortByStatus;
		private boolean isASC = true;
		
		/**
		 * Only "ASC", in any case, sorts ascending; any other string, including null, reverses the
		 * order.
		 */
		public DisplaySortComparator(boolean sortByStatus, String asc) {
			this.isSortByStatus = sortByStatus;
			this.isASC = "ASC".equalsIgnoreCase(asc);
		}
		
		/**
		 * The two-argument constructor leaves isChinese false, so title sorting then prefers
		 * English parts.
		 */
		public DisplaySortComparator(boolean isChinese, boolean sortByStatus, String asc) {
			this(sortByStatus, asc);
			this.isChinese = isChinese;
		}
		
		public int compare(RecAppInfo info0,
				RecAppInfo info1) {
			String str0 = null;
			String str1 = null;
			if (isSortByStatus) {
				str0 = String.valueOf(info0.installed);
				str1 = String.valueOf(info1.installed);
			} else {
				str0 = info0.getTitleByLocale(isChinese).toString();
				str1 = info1.getTitleByLocale(isChinese).toString();
			}
			int r = this.sCollator.compare(str0, str1);
			return isASC ? r : -r;
		}
	}
	
	/**
	 * Logs the list size and then one line per entry with its title and icon.
	 */
	public static void dumpRecAppsInfoList(String tag, String string,
			ArrayList<RecAppInfo> list) {
		Log.d(tag, string + " size=" + list.size());
		for (RecAppInfo application : list) {
			Log.d(tag, "   title=\"" + application.title + "\" iconBitmap="
					+ application.iconBitmap);
		}
	}
	
	/**
	 * Entries match on package name and category only; the class name is not compared, and because
	 * this method is not equals, collections do not use it.
	 */
	public boolean equalsTo(Object object) {
		if (object == null) {
			return false;
		}
		
		if (object instanceof RecAppInfo) {
			RecAppInfo other = (RecAppInfo) object;
			return this.packageName.equals(other.packageName) && this.category.equals(other.category);
		}
		return false;
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder(256);
		sb.append("RecApp(");
		sb.append("title=");
		sb.append(title);
		sb.append(" package=");
		sb.append(packageName);
		sb.append(" category=");
		sb.append(category);
		sb.append(")");
		return sb.toString();
	}
}
