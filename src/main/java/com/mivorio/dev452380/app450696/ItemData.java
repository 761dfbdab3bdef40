package com.mivorio.dev452380.app450696;

/**
 * The item a list row stands for, handed to the row's click listener.
 */
public class ItemData {
}
