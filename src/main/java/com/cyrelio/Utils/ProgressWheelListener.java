/*
 * Callback interface with a single timeout notification, onTimeOut.
 */
package com.cyrelio.Utils;

public interface ProgressWheelListener {
	
	void onTimeOut();
}
