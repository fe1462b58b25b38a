/*
 * Listener with error and success methods, each told its requestCode.
 */
package com.example.okgolib.myinterface;

public interface Callback<T> {
        void onError(Throwable error, int requestCode);

        void onSuccess(T response, int requestCode);

}
