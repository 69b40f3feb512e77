/*
 * Contract for an object that an activity hands its callbacks to: lifecycle steps, intent and
 * result delivery, state saving, low memory and configuration changes, key, touch, trackball and
 * generic motion dispatch, options and context menus, and action mode. Each method has the name
 * and parameters of the matching Activity callback. Where it returns a boolean, true follows the
 * Activity convention of marking the event or menu item as handled.
 */
package com.galvano.browser.screen.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public interface IActivityController {
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onNewIntent(Intent intent);

	public void onSaveInstanceState(Bundle outState);

	public void onCreate(Bundle savedInstanceState);

	public void onStart();

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();

	public void onLowMemory();

	public boolean dispatchGenericMotionEvent(MotionEvent ev);

	public void onConfigurationChanged(Configuration newConfig);

	public boolean dispatchKeyEvent(KeyEvent event);

	public boolean dispatchKeyShortcutEvent(KeyEvent event);

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public boolean onKeyUp(int keyCode, KeyEvent event);

	public boolean dispatchTouchEvent(MotionEvent ev);

	public boolean dispatchTrackballEvent(MotionEvent ev);

	public boolean onCreateOptionsMenu(Menu menu);

	public boolean onPrepareOptionsMenu(Menu menu);

	public void onOptionsMenuClosed(Menu menu);

	public boolean onOptionsItemSelected(MenuItem item);

	public boolean onContextItemSelected(MenuItem item);

	public void onActionModeStarted(ActionMode mode);

	public void onActionModeFinished(ActionMode mode);
}
