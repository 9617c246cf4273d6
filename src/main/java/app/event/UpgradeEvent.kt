package app.event

import ak.im.sdk.manager.UpgradeManager

/**
 * The upgrade's package is downloaded and checked, ready to install.
 */
class UpgradeEvent(val checkBean: UpgradeManager.UpgradeCheckBean)
