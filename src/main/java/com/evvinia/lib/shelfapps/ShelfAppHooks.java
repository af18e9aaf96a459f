/*
 * Test hook that installs itself as the inherited instance, at most once, and only in debug builds
 * whose log tag equals a fixed test package name. Its lifecycle callbacks return early unless
 * isTestBookshelf() holds; on activity destroy it switches on AppLog.logFile and AppLog.logImage.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;

import app.init.AppBootstrap;
import com.evvinia.lib.centraldata.BookshelfTestHooks;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

//code entrance to enable instrumentation
public class ShelfAppHooks extends BookshelfTestHooks
{
	private static boolean initialized = false;

	public static void init(Context context)
	{
		if (!AppInfo.detectDebugMode(context)) return;
		if (!AppBootstrap.initLogTag(context).equals("com.example.testbookshelf")) return;
		if (!initialized)
		{
			initialized = true;
			instance = new ShelfAppHooks();
		}

	}

	@Override
	public void onActivityCreate(Activity activity)
	{
		if (!isTestBookshelf()) return;
	}

	@Override
	public void onAttach(Context context)
	{
		if (!isTestBookshelf()) return;
	}

	@Override
	public void onActivityDestroy(Activity activity)
	{
		if (!isTestBookshelf()) return;
		AppLog.logFile = true;
		AppLog.logImage = true;
	}
}
