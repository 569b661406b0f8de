/*
 * A ViewModel that is also a coroutine scope: launched coroutines run on the main dispatcher, and
 * all of them are cancelled in onCleared. It passes options, the authorization state, chat lookup
 * and customer creation straight through to the repository, so subclasses share one source of that
 * state.
 */
package app.base

import android.content.Context
import androidx.lifecycle.ViewModel
import app.models.chat.ChatStateModel
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.repository.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A view model that is a coroutine scope on the main thread, cancelled in onCleared.
 */
abstract class BaseViewModel(
    protected val context: Context,
    protected val repository: Repository
) : ViewModel(), CoroutineScope {

    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    val options: HCOptions
        get() = repository.options

    val isAuthorized: Boolean
        get() = repository.isCustomerInitialized()

    fun getChat(id: Int): ChatStateModel? {
        // A linear search of the repository's agents list by id; null when none matches.
        return repository.getAgentsList().firstOrNull { it.id == id }
    }

    suspend fun createCustomer(user: HCUser?) = repository.createCustomer(user)

    override fun onCleared() {
        super.onCleared()
        // Cancels the scope's job, so coroutines launched from this model stop once it is cleared.
        cancel()
    }
}
