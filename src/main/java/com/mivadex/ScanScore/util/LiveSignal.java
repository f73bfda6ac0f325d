/*
 * LiveData for one-shot signals, where each value reaches each lifecycle-bound observer at most
 * once. observe wraps the caller's observer in an ObserverWrapper and keeps it in the shared
 * observers set. setValue raises the pending flag on every wrapper, and a wrapper forwards a
 * change only when it can clear that flag. removeObserver accepts either the wrapper or the
 * original observer.
 */
package com.mivadex.ScanScore.util;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveSignal<T> extends MediatorLiveData<T> {

    // Stores observer which do not ignore signal
    // Must be treated as a critical region
    public final Set<ObserverWrapper<T>> observers = new HashSet<>();

    @Override
    @MainThread
    public void removeObserver(@NonNull Observer<? super T> observer) {
        // Wrappers are matched by identity in the set, since ObserverWrapper does not override
        // equals.
        if (observer instanceof ObserverWrapper<?> && observers.remove(observer)) {
            super.removeObserver(observer);
            return;
        }
        // Otherwise find the wrapper holding this original observer; the loop returns right after
        // its single removal.
        for (ObserverWrapper<T> observerWrapper : observers) {
            if (observerWrapper.observer.equals(observer)) {
                observers.remove(observerWrapper);
                super.removeObserver(observerWrapper);
                super.removeObserver(observer);
                return;
            }
        }

        super.removeObserver(observer);
    }

    @Override
    @MainThread
    public void setValue(T value) {
        // Only wrappers already registered are flagged, so an observer added after this call still
        // gets LiveData's replay of the latest value, finds pending false, and ignores it.
        for (ObserverWrapper<T> observer : observers) {
            observer.pending.set(true);
        }
        super.setValue(value);
    }

    @MainThread
    public void call() {
        setValue(null);
    }

    @Override
    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        ObserverWrapper<T> observerWrapper = new ObserverWrapper<>(observer);
        observers.add(observerWrapper);
        super.observe(owner, observerWrapper);
    }

    public static class ObserverWrapper<T> implements Observer<T> {
        public final AtomicBoolean pending = new AtomicBoolean(false);
        @NonNull
        public final Observer<? super T> observer;

        public ObserverWrapper(@NonNull Observer<? super T> observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged(T t) {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        }
    }
}
