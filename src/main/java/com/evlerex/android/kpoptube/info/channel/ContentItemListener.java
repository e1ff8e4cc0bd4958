/*
 * Receives the ChannelEntry the user picked so the implementer can act on it.
 */
package com.evlerex.android.kpoptube.info.channel;

interface ContentItemListener {
    void onItemSelected(ChannelEntry entry);
}
