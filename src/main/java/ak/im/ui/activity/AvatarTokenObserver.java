package ak.im.ui.activity;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * The image check of a new group avatar: gets a check token, checks the image, then hands the
 * avatar's path to the callback, which uploads it.
 */
class AvatarTokenObserver extends ImageTokenObserver {

    AvatarTokenObserver(GroupInfoActivity activity, File file, Function1 callback, String avatarPath) {
        super(activity, file, callback, avatarPath);
    }
}
