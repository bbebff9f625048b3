package com.gartara.gartara;

import android.support.annotation.NonNull;

public class Mission {
	
	private String bmissionStatus;
	private String nmissionStatus;
	
	/**
	 * Needs at least two values, the first for bmissionStatus and the second for nmissionStatus.
	 * Fewer throws.
	 */
	public Mission(@NonNull final String ... missionInitStatus){
		
		bmissionStatus = missionInitStatus[0];
		nmissionStatus = missionInitStatus[1];
	}	
	
	
	@NonNull
	public String[] getMissionStatus (){
		
		// A new array is returned on each call, so changing it leaves the stored values untouched.
		return new String[] {bmissionStatus, nmissionStatus};
	}
	
	
	public void setMissionStatus(final String ... status){
		
		bmissionStatus = status[0];
		nmissionStatus = status[1];
	}

}
