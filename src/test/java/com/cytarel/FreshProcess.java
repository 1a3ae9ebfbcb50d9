package com.cytarel;

import android.support.v4.content.FileProvider;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.service.ForegroundService;

/**
 * The app's singletons and FileProvider's cache of roots outlive a test in Robolectric's sandbox, and a request another
 * test left unanswered would hold the permission queue: each test starts as a fresh process would.
 */
public final class FreshProcess {

	public static void reset() {
		ReflectionHelpers.setStaticField(GcmTool.class, "instance", null);
		ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(FreshProcess.class.getClassLoader(), "app.permission.PermissionQueue"), "instance", null);
		ReflectionHelpers.setStaticField(ForegroundService.class, "registering", false);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
}
