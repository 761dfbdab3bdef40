/*
 * Has a single value, so every caller gets streaming.
 */
package com.mivorio.dev452380.app450696;

/** How the tracks are played: streamed through AudioService. */
public enum PlayerType {
	STREAM
}
