// Stand-in for the image library's builder (stubs/, see README).
package com.bumptech.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.load.a_2;

/**
 * Holds the image loader's options; when made, it applies each module that the app's manifest
 * names in a meta-data entry whose value is "GlideModule".
 */
public class f_2 {
	/** The decode format. */
	public a_2 g = a_2.PREFER_RGB_565;

	public f_2(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					if ("GlideModule".equals(metaData.get(key))) {
						((com.bumptech.glide.d.a) Class.forName(key).newInstance()).a(this);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to apply the image modules", e);
		}
	}
}
