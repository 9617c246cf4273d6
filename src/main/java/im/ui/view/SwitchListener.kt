package im.ui.view

/**
 * Hears the tool switch of the chat input ([ChatTextInputET]).
 */
interface SwitchListener
