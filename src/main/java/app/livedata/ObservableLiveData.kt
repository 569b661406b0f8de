/*
 * Lets a LiveData be fed from any thread without losing values. Each postValue posts its own
 * setValue to the main looper, so observers get every value in posting order.
 */
package app.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * A MutableLiveData whose postValue delivers every value: each one is handed to the main looper
 * on its own instead of replacing a value that is still pending.
 */
class ObservableLiveData<T> : MutableLiveData<T>() {

    private val handler = Handler(Looper.getMainLooper())

    override fun postValue(value: T) {
        handler.post { setValue(value) }
    }
}
