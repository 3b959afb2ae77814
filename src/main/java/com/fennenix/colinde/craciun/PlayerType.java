package com.fennenix.colinde.craciun;

/** How the screens play their tracks: streamed from their source. */
public enum PlayerType {
	/**
	 * The only constant, so every screen takes the streaming path.
	 */
	STREAM
}
