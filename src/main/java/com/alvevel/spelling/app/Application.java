/*
 * Application class that lets Tinker load patches, then passes the app's lifecycle to the named
 * delegate class.
 */
package com.alvevel.spelling.app;

import com.tencent.tinker.loader.app.TinkerApplication;

public class Application extends TinkerApplication {

	public Application() {
		super(7, "com.alvevel.spelling.app.ApplicationLike",
				"com.tencent.tinker.loader.TinkerLoader", false);
	}
}
