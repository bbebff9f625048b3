package com.gartara.gartara;

import android.support.annotation.NonNull;

public class Mission {
	
	private String beforeMissionStatus;
	private String nowMissionStatus;
	
	/**
	 * Needs at least two values, the first for beforeMissionStatus and the second for nowMissionStatus.
	 * Fewer throws.
	 */
	public Mission(@NonNull final String ... missionInitStatus){
		
		beforeMissionStatus = missionInitStatus[0];
		nowMissionStatus = missionInitStatus[1];
	}	
	
	
	@NonNull
	public String[] getMissionStatus (){
		
		// A new array is returned on each call, so changing it leaves the stored values untouched.
		return new String[] {beforeMissionStatus, nowMissionStatus};
	}
	
	
	public void setMissionStatus(final String ... status){
		
		beforeMissionStatus = status[0];
		nowMissionStatus = status[1];
	}

}
