// Stand-in for the P2P stream client's callback (see VJPlayer): hands on the address to play.
package com.nagasoft.player;

public interface UrlChanged {
	void onUrlChanged(String url);
}
