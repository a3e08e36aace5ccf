/*
 * Creates AlertDialog builders that use a Holo theme, light or dark, on API level 11 and above,
 * and the default builder below that. createBuilder always asks for the light theme.
 */
package com.ss.union.sdk.pay;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class DialogBuilders
{
	public static AlertDialog.Builder createBuilder(Context context)
	{
		return createThemedBuilder(context, false);
	}

	static AlertDialog.Builder createThemedBuilder(Context context, boolean isDark)
	{
		// The Holo theme constants and the two-argument Builder constructor exist only from API
		// 11, which is why the plain builder is used below that level.
		if (Build.VERSION.SDK_INT >= 11)
		{
			return new ThemedAlertBuilder(context, isDark);
		}
		else
		{
			return new AlertDialog.Builder(context);
		}
	}

	static class ThemedAlertBuilder extends AlertDialog.Builder
	{

		@TargetApi(11)
		public ThemedAlertBuilder(Context context, boolean isDark)
		{
			super(context, isDark ? AlertDialog.THEME_HOLO_DARK
					: AlertDialog.THEME_HOLO_LIGHT);
		}

	}
}
