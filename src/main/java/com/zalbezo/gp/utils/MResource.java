package com.zalbezo.gp.utils;

import android.content.Context;

/**
 * 根据资源名称取得资源id（反射 <包名>.R 的内部类）
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) throws Exception {
		// Looks in the host app's own R class; a missing class or name throws.
		Class<?> r = Class.forName(context.getPackageName() + ".R$" + className);
		return r.getField(name).getInt(null);
	}
}
