package info.memoryleaks.app;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final boolean PRODUCTION = true;
	public static final boolean PRODUCTION_LOGS = true;
	public static final String APPLICATION_ID = "info.memoryleaks.app.prod";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "Gplay";
	public static final int VERSION_CODE = 100;
	public static final String VERSION_NAME = "1.6.100-gplay";

	@Deprecated
	public static final String PACKAGE_NAME = APPLICATION_ID;
}
