/*
 * Shares one IO-dispatcher coroutine scope, where a failing child leaves its siblings running.
 */
package elnetia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object IoScopeHolder {
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
