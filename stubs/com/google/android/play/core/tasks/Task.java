// Stand-in for the Google Play Core library (not served here): the result of an
// operation. The stand-in's tasks are complete when handed out, so a success listener runs at once.
package com.google.android.play.core.tasks;

public abstract class Task<T> {

    public abstract Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);
}
