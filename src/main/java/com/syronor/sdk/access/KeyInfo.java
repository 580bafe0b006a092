package com.syronor.sdk.access;

/**
 * A door the user may open: its village and the device's local directory and name.
 */
public class KeyInfo {

	private final int mVillageId;
	private final String mVillageName;
	private final String mLocalDirectory;
	private final String mDeviceName;

	public KeyInfo(int villageId, String villageName, String localDirectory, String deviceName) {
		mVillageId = villageId;
		mVillageName = villageName;
		mLocalDirectory = localDirectory;
		mDeviceName = deviceName;
	}

	public int getVillageId() {
		return mVillageId;
	}

	public String getVillageName() {
		return mVillageName;
	}

	public String getLocalDirectory() {
		return mLocalDirectory;
	}

	public String getDeviceName() {
		return mDeviceName;
	}
}
