// Stand-in for the Brightcove player SDK's EventEmitter (com.brightcove.player.event), which is
// not available here: the event channel between a player view and its catalogue. The project only
// hands it from the view to the Catalog, so it carries nothing.
package com.brightcove.player.event;

public class EventEmitter {
}
