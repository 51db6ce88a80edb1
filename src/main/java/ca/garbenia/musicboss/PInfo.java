/*
 * Serializable settings record for one media app: its display name, package name, version name and
 * code, and a set of Boolean behaviour flags plus a Customization. The two constructors fill every
 * field, and callers then read and change single values through the getter and setter pairs.
 * Nothing here checks or links values, so each flag is only what a caller last stored.
 */
package ca.garbenia.musicboss;

import java.io.Serializable;

public class PInfo implements Serializable {
	/**
	 * Java serialization compares this value when reading a stored instance, so changing it makes
	 * instances written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PInfo Class";

	private String appname = "";
	private String pname = "";
	private String versionName = "";
	private int versionCode = 0;
	/**
	 * The flags are Boolean objects, not primitives, so any of them can hold null if a caller
	 * passes null to a setter or to the second constructor. Unboxing a null one into a boolean
	 * throws NullPointerException.
	 */
	private Boolean isPreferredApp;
	private Boolean requiresDoublePrevious, disableNextPreviousCommands, replaceNextPrevWFfwRwd;
	private Boolean requiresAltMediaMethod;
	private Boolean emulateHWVolume;
	private Customization watchAppCustomization;
	private Boolean useUserSelectedCustomization;
	private Boolean useNotificationTrackDataMethod;
	private Boolean useRemoteController;
	private Boolean requiresWakeForRemote;
	private Boolean displayMediaProgress;
	private Boolean simulateCurrentPosition;
	private Boolean captureLockScreenMediaData;
	private Boolean autoConnectToChromecast;
	private Boolean separatePlayPause;
	private Boolean supportsRating;

	/**
	 * The no-argument constructor gives a neutral profile: name "App", empty package and version
	 * name, version code 0, every flag false and a freshly built Customization.
	 */
	PInfo() {
		appname = "App";
		pname = "";
		versionName = "";
		versionCode = 0;
		isPreferredApp = false;
		requiresDoublePrevious = false;
		disableNextPreviousCommands = false;
		replaceNextPrevWFfwRwd = false;
		requiresAltMediaMethod = false;
		setEmulateHWVolume(false);
		setWatchAppCustomization(new Customization());
		setUseUserSelectedCustomization(false);
		setUseNotificationTrackDataMethod(false);
		setUseRemoteController(false);
		setRequiresWakeForRemote(false);
		setDisplayMediaProgress(false);
		setSimulateCurrentPosition(false);
		setCaptureLockScreenMediaData(false);
		setAutoConnectToChromecast(false);
		setSeparatePlayPause(false);
		setSupportsRating(false);
	}

	/**
	 * The caller's values are stored as given, with no null checks: name, package, version, the
	 * double-previous, next/previous and replace flags, the alt media method flag and the
	 * customization. The alternatePlayPause and alternateNextPrev arguments are never stored.
	 */
	PInfo(String appName, String packageName, String versionName,
			int versionCode, Boolean doublePrevious,
			Boolean disableNextPreviousCommands, Boolean replaceNextPrevWFfwRwd,
			Boolean alternatePlayPause, Boolean alternateNextPrev,
			Boolean reqAltMedMeth, Customization customization) {
		this.appname = appName;
		this.pname = packageName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		// This constructor always starts an app as not preferred; only setPreferredStatus changes
		// it afterwards.
		this.isPreferredApp = false;
		this.requiresDoublePrevious = doublePrevious;
		this.disableNextPreviousCommands = disableNextPreviousCommands;
		this.replaceNextPrevWFfwRwd = replaceNextPrevWFfwRwd;
		this.requiresAltMediaMethod = reqAltMedMeth;
		// The remaining flags start false here, the same as in the no-argument constructor.
		this.setEmulateHWVolume(false);
		this.setWatchAppCustomization(customization);
		this.setUseUserSelectedCustomization(false);
		this.setUseNotificationTrackDataMethod(false);
		this.setUseRemoteController(false);
		this.setRequiresWakeForRemote(false);
		this.setDisplayMediaProgress(false);
		this.setSimulateCurrentPosition(false);
		this.setCaptureLockScreenMediaData(false);
		this.setAutoConnectToChromecast(false);
		this.setSeparatePlayPause(false);
		this.setSupportsRating(false);
	}

	public String getAppName() {
		return appname;
	}

	public void setAppName(String name) {
		appname = name;
	}

	/**
	 * The package name can only be set through the second constructor; there is no setter, so it
	 * stays fixed for the object's life.
	 */
	public String getPackageName() {
		return pname;
	}

	public Boolean getRequiresDoublePrevious() {
		return requiresDoublePrevious;
	}

	/**
	 * This returns the flag written by setPreferredStatus; the getter and setter names differ, so
	 * search for both when tracing it.
	 */
	public Boolean getIsPreferedApp() {
		return isPreferredApp;
	}

	public Boolean getDisableNextPreviousCommands() {
		return disableNextPreviousCommands;
	}
	
	public void setDisableNextPreviousCommands(Boolean disable) {
		disableNextPreviousCommands = disable;
	}

	public Boolean getReplaceNextPrevWFfwRwd() {
		return replaceNextPrevWFfwRwd;
	}
	
	public void setReplaceNextPrevWFfwRwd(Boolean state) {
		replaceNextPrevWFfwRwd = state;
	}

	// Function to set the preferred status
	public void setPreferredStatus(Boolean status) {
		this.isPreferredApp = status;
	}

	/**
	 * This is the only way to change requiresDoublePrevious after construction; its name doesn't
	 * follow the get/set pattern.
	 */
	public void setDoublePreviousRequirement(Boolean doublePrevious) {
		this.requiresDoublePrevious = doublePrevious;
	}

	public Boolean getRequiresAltMediaMethod() {
		return requiresAltMediaMethod;
	}

	public void setRequiresAltMediaMethod(Boolean requiresAltMediaMethod) {
		this.requiresAltMediaMethod = requiresAltMediaMethod;
	}

	public Boolean getEmulateHWVolume() {
		return emulateHWVolume;
	}

	public void setEmulateHWVolume(Boolean emulateHWVolume) {
		this.emulateHWVolume = emulateHWVolume;
	}

	/**
	 * The Customization is returned by reference, so changes made through the returned object show
	 * up in this PInfo too.
	 */
	public Customization getWatchAppCustomization() {
		return watchAppCustomization;
	}

	public void setWatchAppCustomization(Customization customization) {
		this.watchAppCustomization = customization;
	}

	/**
	 * This getter has no "get" prefix, unlike the rest of the class. It returns the same wrapper
	 * that setUseUserSelectedCustomization stored.
	 */
	public Boolean useUserSelectedCustomization() {
		return useUserSelectedCustomization;
	}

	public void setUseUserSelectedCustomization(Boolean useUserSelectedCustomization) {
		this.useUserSelectedCustomization = useUserSelectedCustomization;
	}

	public Boolean getUseNotificationTrackDataMethod() {
		return useNotificationTrackDataMethod;
	}

	public void setUseNotificationTrackDataMethod(Boolean useNotificationTrackDataMethod) {
		this.useNotificationTrackDataMethod = useNotificationTrackDataMethod;
	}

	public Boolean getUseRemoteController() {
		return useRemoteController;
	}

	public void setUseRemoteController(Boolean useRemoteController) {
		this.useRemoteController = useRemoteController;
	}

	public Boolean getRequiresWakeForRemote() {
		return requiresWakeForRemote;
	}

	public void setRequiresWakeForRemote(Boolean requiresWakeForRemote) {
		this.requiresWakeForRemote = requiresWakeForRemote;
	}

	public Boolean getDisplayMediaProgress() {
		return displayMediaProgress;
	}

	public void setDisplayMediaProgress(Boolean displayMediaProgress) {
		this.displayMediaProgress = displayMediaProgress;
	}

	public Boolean getSimulateCurrentPosition() {
		return simulateCurrentPosition;
	}

	public void setSimulateCurrentPosition(Boolean simulateCurrentPosition) {
		this.simulateCurrentPosition = simulateCurrentPosition;
	}

	public Boolean getCaptureLockScreenMediaData() {
		return captureLockScreenMediaData;
	}

	public void setCaptureLockScreenMediaData(Boolean captureLockScreenMediaData) {
		this.captureLockScreenMediaData = captureLockScreenMediaData;
	}

	public Boolean getAutoConnectToChromecast() {
		return autoConnectToChromecast;
	}

	public void setAutoConnectToChromecast(Boolean autoConnectToChromecast) {
		this.autoConnectToChromecast = autoConnectToChromecast;
	}

	public Boolean getSeparatePlayPause() {
		return separatePlayPause;
	}

	public void setSeparatePlayPause(Boolean separatePlayPause) {
		this.separatePlayPause = separatePlayPause;
	}

	public Boolean getSupportsRating() {
		return supportsRating;
	}

	public void setSupportsRating(Boolean supportsRating) {
		this.supportsRating = supportsRating;
	}
}
