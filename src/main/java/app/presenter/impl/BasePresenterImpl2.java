/*
 * Empty abstract class with no fields or methods.
 */
package app.presenter.impl;

public abstract class BasePresenterImpl2  {
}
