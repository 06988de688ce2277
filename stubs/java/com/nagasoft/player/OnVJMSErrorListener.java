// Stand-in for the P2P stream client's error callback (see VJPlayer).
package com.nagasoft.player;

public interface OnVJMSErrorListener {
	void onVJMSError(int errorCode);
}
