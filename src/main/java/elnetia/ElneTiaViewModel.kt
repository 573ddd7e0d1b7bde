package elnetia

import android.content.Context
import androidx.lifecycle.ViewModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaState
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig

/**
 * ViewModel holding the album picker state, the store configuration
 * and lazily created media helpers.
 */
class ElneTiaViewModel(context: Context) : ViewModel() {

    /**
     * Only the application context is kept, so the ViewModel does not hold an Activity past its
     * lifetime.
     */
    val state = ElneTiaState()
    var storeConfig = ElneTiaStoreConfig()
    var loading = false
    private val appContext = context.applicationContext

    /**
     * Created on first access to repository, so media loading costs nothing until used.
     */
    private val repositoryLazy = lazy { MediaLoader(appContext) }

    val repository: MediaLoader by repositoryLazy

    private val storeLazy = lazy { MediaProcessor(appContext) }

    val store: MediaProcessor by storeLazy
}
