/*
 * Adds two public mutable fields to ItemModel for a track row.
 */
package com.mivorio.dev452380.app450696;

/**
 * A track row's model: its title and the drawable its icon shows (color).
 */
public class TrackInfo extends ItemModel {
    public String title;
    public int color;
}
