/*
 * The categories that recommended apps can be grouped under.
 */
package com.android.rui.launcher.recapp;

public enum RecAppCategory {
	GAME,TOOL,MEDIA,NECE,
	ASUME;
}
