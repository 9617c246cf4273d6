package event

/**
 * The hands-free button of a three-way call goes back to off.
 */
class SelectablePresenter
