package callback;

import group.GroupCreateListener;

/**
 * Told how creating a group ended, on a screen that sends into the new group.
 */
public interface GroupCreateCallback extends GroupCreateListener {
}
