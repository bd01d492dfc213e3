// Stand-in for the phone's API (Nokia UI): the extended graphics of a Graphics; the game calls none of its members.
package com.nokia.mid.ui;

/**
 * This stub has no members, unlike Nokia's DirectGraphics, which declares drawing methods.
 */
public interface DirectGraphics {
}
