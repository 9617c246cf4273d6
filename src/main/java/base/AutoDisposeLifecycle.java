package base;

import com.uber.autodispose.AutoDisposeConverter;

/**
 * A host whose Rx streams are disposed with its lifecycle.
 */
public interface AutoDisposeLifecycle {
    <X> AutoDisposeConverter<X> bindAutoDispose();
}
