/*
 * Narrows the inherited AutoDispose binding so views return a non-null converter on the main
 * thread.
 */
package im.ui.view;

import androidx.annotation.MainThread;

import org.jetbrains.annotations.NotNull;

import base.AutoDisposeLifecycle;

public interface AutoDisposeViewContract extends AutoDisposeLifecycle {
    @Override
    @MainThread
    @NotNull
    <X> com.uber.autodispose.AutoDisposeConverter<X> bindAutoDispose();
}
