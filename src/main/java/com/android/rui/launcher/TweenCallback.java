/*
 * Receives the start of a tween, each (x, y) value step, and its end.
 */
package com.android.rui.launcher;

interface TweenCallback {
		public void onTweenStarted();
		public void onTweenValueChanged(float x, float y);
		public void onTweenFinished();
}
