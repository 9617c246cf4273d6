/*
 * An empty abstract base type with no members or behavior of its own.
 */
package app.presenter.impl;

public abstract class AbstractPresenter {
}
