package callback;

import group.GroupCreateListener;

/**
 * Told how creating a group ended, on a screen that forwards into the new group.
 */
public interface GroupCallback extends GroupCreateListener {
}
