/*
 * Android application object that sets up process-wide services before any activity runs: crash
 * reporting in attachBaseContext, then logging, Firebase, native libraries, the user database, the
 * account store, the session and login controller, and shared network, tracking and download
 * settings in onCreate. The order in onCreate matters because later steps read state that earlier
 * ones build, such as preferences before logging and the session preferences before the device ID.
 * Activities reach this state through getters, and the app-link, intent and API-client fields are
 * guarded by the instance lock. A lifecycle tracker records live activities so clearAppState
 * resets state only once the portal and main screens are gone, while logoutAndRestart tears the
 * session down and relaunches the login screen.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.multidex.MultiDex;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.FulongEnvironment;
import com.galsario.fulong.ServerType;
import com.galsario.fulong.cipher.CipherConfig;
import com.galsario.fulong.http.HttpClientBase;
import com.galsario.fulong.net.HttpClientConfig;
import com.galsario.fulong.tracking.ClientInfo;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.analytics.EventBuilder;
import com.galsario.remote.analytics.upload.EventUploader;
import com.galsario.remote.bean.dao.DatabaseHelper;
import com.galsario.remote.bean.dao.UserDao;
import com.galsario.remote.bean.dao.UserDaoFactory;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.flavor.FlavorPolicyBuilder;
import com.galsario.remote.flavor.PortalFlavorPolicy;
import com.galsario.remote.flavor.FlavorPolicy.Edition;
import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.login2.AccountPersister;
import com.galsario.remote.login2.AccountStore2;
import com.galsario.remote.login2.FulongContext;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.PreferenceAccountStore;
import com.galsario.remote.region.RegionManager;
import com.galsario.remote.region.RegionStore;
import com.galsario.remote.region2.GlobalLookUp;
import com.galsario.remote.region2.RegionModel;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ServiceHandle;
import com.galsario.remote.service.ServiceRegistry;
import com.galsario.remote.session.TrackingHub.CasTrackingManager;
import com.galsario.remote.utils.SystemInfo;
import com.galsario.remote.utils.download.FileDownloadManager;
import com.galsario.remote.utils.upload.UploadTaskManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AcraCore(reportFormat = StringFormat.KEY_VALUE_LIST,
		reportContent = {
				ReportField.REPORT_ID,
				ReportField.APP_VERSION_NAME,
				ReportField.APP_VERSION_CODE,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL, 
				ReportField.BRAND, 
				ReportField.PRODUCT, 
				ReportField.STACK_TRACE, 
				ReportField.LOGCAT, 
				ReportField.APPLICATION_LOG },
		deleteUnapprovedReportsOnApplicationStart = false,
		deleteOldUnsentReportsOnApplicationStart = false,
		buildConfigClass = CipherKeys.class 
)
@AcraDialog(resPositiveButtonText = R.string.crash_dialog_ok_toast, resCommentPrompt = R.string.crash_dialog_comment_prompt, resIcon = R.drawable.ic_dialog_alert_holo_light, resText = R.string.crash_dialog_text, resTitle = R.string.crash_dialog_title)
@AcraToast(resText = R.string.crash_toast_text)
public class RemoteApp extends Application implements AppInfoProvider{
	
	// Named logger used by every method here; it writes to the rolling log file only after
	// configureLogging attaches the appender to the root logger.
	private final Logger log = LoggerFactory.getLogger("ST-Main");
	
	// Set from JNILib2.initialize in onCreate and exposed through isJniReady; false until then.
	private boolean jniReady = false;
	// Starts true and is cleared only if System.loadLibrary throws UnsatisfiedLinkError in
	// loadNativeLibrary.
	private boolean libraryLoaded = true;
	
	private final UploadTaskManager cache = new UploadTaskManager();
	
	private ServiceRegistry serviceRegistry = new ServiceRegistry();
	
	private LoginController2 loginManager;
	
	private AppPreferences preferences;

	// Session preferences built in onCreate and returned by registerPreferenceListener; the device
	// ID is read from it.
	private DefaultHintPreferences fulongSession;
	private SessionManager sessionManager;
	private LinkTarget appLinkUri;
	private Intent appIntent;
	// Elapsed-realtime milliseconds at which appIntent was last set, or 0 when no intent is held.
	private long appTimestamp;
	
	private AccountStore2 clientManager;
	private UserDao dao;
	private File logDirectory;
	
	public boolean isJniReady()
	{
		return jniReady;
	}

	// A missing native library does not stop startup; the error is swallowed and recorded only in
	// libraryLoaded.
	private void loadNativeLibrary() {
		try {
			System.loadLibrary("OpenSLES");
		} catch (UnsatisfiedLinkError e) {
			libraryLoaded = false;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed before any class in a secondary dex file is loaded, so it
		// runs right after the base context is attached.
		MultiDex.install(this);
		
		// ACRA is set up here, before onCreate, so crashes during the rest of startup can still be
		// reported.
		configureAcra();
	}
	
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		log.info("this:{}", this);
		// Created first because logging, the account store, the session preferences and the proxy
		// settings below all read it.
		preferences = new AppPreferences(this);

		// Log network access on the main thread
		if (isStrictModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
			StrictMode.setThreadPolicy(threadPolicy);
		}
		
		// Must run after preferences exist, since the root log level depends on the debug-mode
		// setting.
		configureLogging();
		
		// initialize FireBase
		FirebaseApp.initializeApp(getApplicationContext());
		
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		
		log.info("Application:onCreate hashcode:{}, app version:{}", hashCode(), SystemInfo.getAppVersion(getApplicationContext()));

		logDeviceInfo();
		
		jniReady = JNILib2.initialize(getBaseContext());
		
		loadNativeLibrary();

		SystemInfo.init(getApplicationContext());
		
		// Provide the device info to the fulong environment
		FulongEnvironment.getInstance().setClientInfo(new com.galsario.remote.command.ClientInfo.Builder(getApplicationContext()).build());
		
		initDatabase();

		clientManager = new PreferenceAccountStore(this, preferences );


		// activityTracker is a field initialized when the application object is constructed, so it
		// is non-null here although it is declared near the end of the class.
		registerActivityLifecycleCallbacks(activityTracker);

		String deviceId;
		CipherConfig config = null;
		
		fulongSession = new DefaultHintPreferences(this, preferences, null);
		
		// Must follow the creation of fulongSession, which registerPreferenceListener returns.
		// This device ID becomes the context domain, the tracking client ID and the event client
		// ID.
		deviceId = registerPreferenceListener(null).getClientUuid();
		
		// NO_WRAP keeps the Base64 value on one line with no trailing newline.
		FirebaseCrashlytics.getInstance().setCustomKey(
				"u1", 
				Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP)
		);
		
		final Edition edition = Edition.fromCode("ste");
		if (edition == null) {
			log.warn("Invalid flavor productline:{}", "ste");
		}
		
		sessionManager = new SessionManager(this);
		// The session is started before its server type is copied into the HTTP client config
		// below.
		sessionManager.start();
		
		// Pass the server type to the HTTP client config
		HttpClientConfig.setServerType(sessionManager.getServerType());
		
		final boolean proxyEnabled = preferences.isProxyEnabled();
		String proxyUserName = null;
		String proxyPassword = null;
		// Credentials stay null when the proxy is off. A stored password is decrypted only if it
		// is non-empty; a failed decrypt is logged and leaves the password null, while the user
		// name is still read.
		if(proxyEnabled){
			String encryptedProxyPassword = preferences.getEncryptedProxyPassword();
			if (!TextUtils.isEmpty(encryptedProxyPassword)) {
				try{
					proxyPassword = CryptoHelper.getInstance(getApplicationContext()).decrypt(encryptedProxyPassword);
				} catch (Exception e) {
					log.warn("Decrypt proxy failed, error:\n", e);
				}
			}
			
			proxyUserName = preferences.getProxyUserName();
		}
		
		final String siteUrl = preferences.getSiteUrl();
		
		try{
			// Picks one cipher key at random: nextInt(keyCount) yields 0 to keyCount-1, so with
			// three keys the index is 0, 1 or 2. An empty key array makes nextInt throw, which is
			// caught and leaves config null.
			int keyCount = CipherKeys.KEYS.length;
			Random randomGenerator = new Random();
			int generatedRndNum = randomGenerator.nextInt(keyCount);
			
			config = new CipherConfig.Builder().build(CipherKeys.KEYS[generatedRndNum]);
		}catch (Exception e) {
			log.warn("config fulong cipher error:\n", e);
		}
		
		// The same proxy flag and credentials are also passed to ConfigUpdater and
		// CasTrackingManager below.
		final FulongContext fulongContext = FulongContext.getInstance(new FulongContext.FulongContextBuilder()
				.setDomain(deviceId)
				.setProtocol(edition.fulongEdition)
				.setClientId(SystemInfo.getDeviceName())
				.setCipher(ServerType.ServerKind.SRC)
				.setAuthMethod(ServerType.AuthMethod.galsario2)
				.setProxyEnabled(proxyEnabled)
				.setProxyCredentials(proxyUserName, proxyPassword)
				.setUrl(siteUrl)
				.setCipherConfig(config)
				.setTimeout(236569L));

		loginManager = new LoginController2(this);
		loginManager.setLookupRequest(new RegionStore(this));
		loginManager.setRegionProvider(new AccountPersister(this));
		// The login controller is added as an observer of the context only after its region lookup
		// and persister are set.
		fulongContext.addObserver(loginManager);
		
		// Each subsystem gets its own executor kind from ExecutorFactory: FULONG for HTTP here,
		// TRACKING for event upload and APP for file downloads below.
		HttpClientBase.setExecutor(ExecutorFactory.getExecutor(ExecutorFactory.ExecutorType.FULONG));
		
		// Initialize ConfigUpdater
		ConfigUpdater configUpdater = ConfigUpdater.getInstance();
		configUpdater.setDebug(false);
		configUpdater.setProxy(proxyEnabled, proxyUserName, proxyPassword);
		
		// Read back from the context, which was given the stored site URL. An empty value leaves
		// the tracking URL null instead of being converted.
		String homeUrl = fulongContext.getUrl();
		
		configUpdater.setTrackingUrl(TextUtils.isEmpty(homeUrl) ? null : UrlUtils.toHttpUrl(homeUrl));
		
		// Filled with the same device ID, OS type, OS version and app version that the event
		// builder below uses.
		ClientInfo clientInfo = configUpdater.getClientInfo();
		clientInfo.setClientId(deviceId);
		clientInfo.setClientDevType(Integer.toString(SystemInfo.getDevType()));
		clientInfo.setOsType(String.valueOf(com.galsario.fulong.AppInfo.ANDROID.code));
		clientInfo.setOsVersion(SystemInfo.getOsVersion());
		clientInfo.setAppVersion(SystemInfo.getAppVersion(getApplicationContext()));
		
		// Initialize AnalyticsTracker
		AnalyticsTracker.getInstance().init(getApplicationContext());
		
		// Initialize Cas tracking
		CasTrackingManager.getInstance().setDebug(false);
		CasTrackingManager.getInstance().setProxy(proxyEnabled, proxyUserName, proxyPassword);
		CasTrackingManager.getInstance().setUrl(homeUrl);
		EventUploader.setExecutor(ExecutorFactory.getExecutor(ExecutorFactory.ExecutorType.TRACKING));
		
		// Initialize tracking event builder
		final EventBuilder builder = new EventBuilder();
		builder.setVersion("1").setEdition(edition.remoteEdition).setAppVersion(SystemInfo.getAppVersion(getApplicationContext())).setOsType(String.valueOf(com.galsario.fulong.AppInfo.ANDROID.code)).setOsVersion(SystemInfo.getOsVersion()).setClientId(deviceId);
		if( !TextUtils.isEmpty("Partnerco") )
		{
			builder.setEnterpriseCode("Partnerco");
		}
		CasTrackingManager.getInstance().setEventBuilder(builder);
		
		// FileDownloadManager
		FileDownloadManager.setExecutor(ExecutorFactory.getExecutor(ExecutorFactory.ExecutorType.APP));
	} // end of onCreate
	
	// Opens the writable database and builds the DAO; getDao throws until this has run.
	private void initDatabase() {
		SQLiteDatabase db = DatabaseHelper.create(this, "user_db", null).getWritableDatabase();
		dao = new UserDaoFactory(db).create();
	}
	
	public UserDao getDao() {
		if (dao == null) {
			throw new IllegalStateException("IllegalStateException, App database haven't initialized yet");
		}
		
		return dao;
	}
	
	@Override
	public File getLogDirectory() {
		// The directory is cached after the first success. When external storage is unavailable
		// nothing is cached and null is returned, so callers must handle null and later calls try
		// again.
		if (logDirectory == null) {
			File storageDir = this.getExternalFilesDir(null);
			if (storageDir == null) {
				log.error("unable to store log file in external storage");
				return null;
			}

			// Only the File object is built here; the directory itself is created by mkdirs in
			// configureLogging.
			logDirectory = new File(storageDir, "log/");
		} 
		
		return logDirectory;
	}
	
	private void configureAcra() {
        final org.acra.config.CoreConfigurationBuilder builder = new org.acra.config.CoreConfigurationBuilder(this);
        
        // attach the most recently modified log file
        final File f = getLogDirectory();
        // If the directory does not exist, listFiles returns null and the sort throws; if it is
        // empty, files[0] throws. Both are caught and logged, and the report then carries no log
        // file.
        if (f != null) {
	    	try {
	    		File[] files = f.listFiles();
	            Arrays.sort(files, new Comparator() {
	                @Override
	                public int compare(Object o1, Object o2) {
	                    return compareByModified((File)o1, (File)o2);
	                }
	                
	                public int compareByModified(File lhs, File rhs) {
	                    // Sorts newest first. If lhs was modified at 2000 and rhs at 1000, diff is
	                    // 1000 and -1 puts lhs ahead, so files[0] is the most recently written
	                    // log.
	                    long diff = lhs.lastModified() - rhs.lastModified();
	                    if (diff > 0) 
	                        return -1;
	                     else 
	                        return diff == 0 ? 0 : 1;
	                    
	                }
	                
	                @Override
	                public boolean equals(Object object) {
	                	return false;
	                }
	            });
	            
		    	// Only the last 200 lines of that file go into a report.
		    	builder.setApplicationLogFile(files[0].getAbsolutePath())
		    	.setApplicationLogFileLines(200);
	    	} catch (Exception e) {
	    		log.error("acra setApplicationLogFile error:\n", e);
	    	}
        }
    	// Reports are mailed to the support address in the message body rather than as an
    	// attachment.
    	builder.getPluginConfigurationBuilder(org.acra.config.MailSenderConfigurationBuilder.class)
	    	.setMailTo(getSupportEmail())
	    	.setReportAsFile(false)
	    	.setEnabled(true);

        ACRA.init(this, builder);
	}
	
	private void configureLogging() {
		// The cast expects SLF4J to be bound to logback. ROOT is the root logger, so its level and
		// appender apply to every logger, including ST-Main.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger gRootLogger = lc.getLogger("ROOT");
		((ch.qos.logback.classic.Logger) gRootLogger).setLevel(preferences.isDebugMode() ? Level.DEBUG : Level.INFO);
		
		final File f = getLogDirectory();
		if (f == null)
			return;
		
	    // New entries are appended to an existing file instead of truncating it.
	    RollingFileAppender<ILoggingEvent> logFileAppender = new RollingFileAppender<>();
		logFileAppender.setContext(lc);
		logFileAppender.setAppend(true);
		
		SizeAndTimeBasedRollingPolicy<ILoggingEvent> policy = new SizeAndTimeBasedRollingPolicy<>();
		policy.setContext(lc);
		
		if (!f.mkdirs()) {
			log.error("log directory not created");
		}
		
		final Edition edition = Edition.fromCode("ste");
		if (edition != null) {
			// The %d part starts a new file each day, and %i numbers the files within one day when
			// a file passes the size limit.
			policy.setFileNamePattern(f.getAbsolutePath() + File.separator + edition.packageName + ".%d{yyyy-MM-dd}.%i.txt");
		} else {
			policy.setFileNamePattern(f.getAbsolutePath()+"/vendorapp.%d{yyyy-MM-dd}.%i.txt");
		}

		// For this daily pattern the history of six means about six days of files are kept; each
		// file is capped at 10*1024*1024 = 10,485,760 bytes.
		policy.setMaxHistory(6);
		policy.setMaxFileSize(new FileSize(10*1024*1024));
		policy.setParent(logFileAppender);

		// The policy is started before it is set on the appender, and the encoder is started
		// before the appender starts, because logback expects its components to be started before
		// the appender begins writing.
		policy.start();
		logFileAppender.setRollingPolicy(policy);

	    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
	    encoder.setContext(lc);
	    // %.-1level keeps only the first letter of the level, %-8.-8logger and %-6.-6thread pad or
	    // cut to 8 and 6 characters, and %class{0} drops the package name.
	    encoder.setPattern("%date %.-1level/%-8.-8logger [%-6.-6thread] %class{0}::%method %msg%n");
	    encoder.start();

	    logFileAppender.setEncoder(encoder);
        logFileAppender.start();
		
		((ch.qos.logback.classic.Logger) gRootLogger).addAppender(logFileAppender);
	}
	
	private void logDeviceInfo() 
	{
		String[] abi = null; 
		
		// SUPPORTED_ABIS exists only from API 21, so on older releases abi stays null and is
		// logged as null.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			abi = Build.SUPPORTED_ABIS;
		}
		
		log.info("[Android Device Info]:\nBuild.MANUFACTURER: [{}]\nBuild.MODEL: [{}]\nBuild.VERSION.RELEASE: [{}]\nBuild.VERSION.SDK_INT: [{}]\nBuild.PRODUCT: [{}]\nBuild.DEVICE: [{}]\nBuild.HARDWARE: [{}]\nBuild.SUPPORTED_ABIS: [{}]\n", 
				Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.PRODUCT, Build.DEVICE, Build.HARDWARE, abi);
	}
	
	// Returns the session preferences built in onCreate, whatever listener is passed; before
	// onCreate has run it returns null.
	@Override
	public HintPreferences registerPreferenceListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		return fulongSession;
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	public ActivityTracker getPreferenceService()
	{
		return FlavorPolicyBuilder.create(PortalFlavorPolicy.class).getMainController();		
	}
	
	@Override
	public String getSupportEmail()
	{
		return "support-onprem@vendorapp.example";
	}

	@Override
	public AccountItem getAccountInfo() {
		// This getter and the two after it delegate to loginManager, so they need onCreate to have
		// run first.
		return loginManager.getAccount();
	}
	
	@Override
	public void init(Context context, boolean clear)
	{
		FlavorPolicyBuilder.create(PortalFlavorPolicy.class).exitApp(context, clear);
	}

	@Override
	public AppContext getAppConfig() {
		return loginManager;
	}

	@Override
	public LoginController2 getSettings() {
		return loginManager;
	}

	public AccountStore2 getClientManager() {
		return clientManager;
	}
	
	private RegionManager apiClient;
	// Built lazily under the instance lock from the stored FQDN and then cached. resetApiClient
	// drops it so the next call rebuilds it with the current settings, as logoutAndRestart does.
	public synchronized RegionManager getApiClient() {
		if (apiClient == null) {
			ApiConfig config = FulongContext.getInstance(null)
				.buildClient()
				.setUrl(UrlUtils.toHttpUrl(preferences.getFqdn()))
				.build();
			
			apiClient = new RegionManager.Builder()
				.setLookup(new RegionModel(config))
				.setPersister((GlobalLookUp.Persister) null)
				.setListener((GlobalLookUp.LookUpListener) null)
				.build();
		}
		
		return apiClient;
	}
	
	public synchronized void resetApiClient() {
		apiClient = null;
	}
	
	public UploadTaskManager getCache() {
		return cache;
	}
	
	public synchronized void setAppLinkUri(LinkTarget value) {
		log.info("setAppLinkUri:{}", value);
		appLinkUri = value;
	}

	public synchronized LinkTarget getAppLinkUri() {
		return appLinkUri;
	}

	// elapsedRealtime counts from boot, including sleep, so the stamp is not affected by
	// wall-clock changes.
	public synchronized void setAppIntent(Intent value) {
		log.info("setAppIntent from [{}] --> [{}]", appIntent, value);
		appIntent = value;
		
		if (value != null) {
			appTimestamp = SystemClock.elapsedRealtime();
		} else {
			appTimestamp = 0;
		}
		
		log.info("setAppTimestamp --> {}", appTimestamp);
	}

	public synchronized long getAppTimestamp() {
		return appTimestamp;
	}
	
	// Does nothing while LoginPortalActivity or MainActivity is still alive. Otherwise it clears
	// the link and intent, releases the server probe and logs out.
	public synchronized void clearAppState() {
		log.trace("");
		if (!isActivityStackClear()) {
			return;
		}
		
		setAppLinkUri(null);
		setAppIntent(null);
		ServerProbe.release();
		loginManager.logout();
	}
	
	public void logoutAndRestart(boolean clear, boolean autoSignin, boolean emptyEmailText) {
		log.trace("clear:{}, autoSignin:{}", clear, autoSignin);

		ClientService.requestClose(this, false);
		ServerProbe.release();
		resetApiClient();

		// Read before logout so that the save below uses the account held before logging out.
		AccountItem account = loginManager.getAccount();
		loginManager.logout();
		
		// Example: if the pending link's user equals the login name and the link is not remote,
		// persist becomes false, the link is cleared and the account is not saved. With no
		// matching link, the account is saved whenever clear is true.
		if (clear) {
			boolean persist = true;

			LinkTarget linkUri = appLinkUri;
			if (linkUri != null && !TextUtils.isEmpty(linkUri.getUser()) && linkUri.getUser().equals(loginManager.getLoginName())) {
				persist = linkUri.isRemote();
				setAppLinkUri(null);
			}
			
			if (persist) {
				// persist account info
				clientManager.saveAccount(account);
			}
		}
		
		final Intent launchIntent = FlavorPolicyBuilder.create(PortalFlavorPolicy.class).buildLaunchIntent(this);
		if (launchIntent != null) {
			Bundle extras = new Bundle();
			extras.putBoolean("AUTO_SIGNIN", autoSignin);
			extras.putBoolean("EMPTY_EMAIL_TEXT", emptyEmailText);
			launchIntent.putExtras(extras);
			
			// NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
			// finishes the existing task so the launch screen starts fresh.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// A failed launch is logged rather than thrown, which leaves the user logged out with
			// no new screen.
			try{
				startActivity(launchIntent);
			}catch (Exception e) {
				log.error("start login activity error :\n",e);
			}
		}
	}

	@Override
	public ServiceHandle getServiceHandle() {
		return serviceRegistry;
	}

	// Created together with the application object, so it exists before onCreate registers it.
	private final ActivityLifecycleTracker activityTracker = new ActivityLifecycleTracker();
	public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
		/**
		 * Maps each live activity's hashCode to its class; entries are added on create and removed
		 * on destroy.
		 */
		private final HashMap<Integer, Class> activities = new HashMap<>();
		
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			final Class clazz = activity.getClass();
			activities.put(activity.hashCode(), clazz);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			activities.remove(activity.hashCode());
		}

		private boolean hasActivityOfClass(Class clazz) {
			return activities.containsValue(clazz);
		}

		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityResumed(Activity activity) {}
		@Override public void onActivityPaused(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

		/**
		 * True only when neither the login portal nor the main activity class appears among the
		 * live entries.
		 */
		private boolean isPortalOrMainAbsent() {
			final boolean isPortalActivityInStack = hasActivityOfClass(LoginPortalActivity.class);
			final boolean isMainActivityInStack = hasActivityOfClass(MainActivity.class);
			log.info("isPortalActivityInStack:{}, isMainActivityInStack:{}", isPortalActivityInStack, isMainActivityInStack);
			return !(isPortalActivityInStack || isMainActivityInStack);
		}
	}

	public synchronized boolean isActivityStackClear() {
		return activityTracker.isPortalOrMainAbsent();
	}

	// Always returns true, so onCreate installs the network thread policy on every release from
	// Gingerbread up.
	public static boolean isStrictModeEnabled() {
		return true;
	}
} // end of class RemoteApp
