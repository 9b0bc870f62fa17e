package com.google.android.gms.games;

/** Stand-in for the Play Games AnnotatedData: the value a client call answers. */
public final class AnnotatedData<T> {
    private final T value;

    AnnotatedData(T value) { this.value = value; }

    public T get() { return value; }
}
