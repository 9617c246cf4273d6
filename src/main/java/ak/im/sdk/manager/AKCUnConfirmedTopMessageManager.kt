/*
 * Keeps one cached provider of unconfirmed top messages per chat partner and runs its work off the
 * calling thread. Calls to add and remove are queued with doAsync and do not report back. Calls to
 * confirm and last are wrapped in Observable.create, which emits one value and completes, or else
 * emits an AKStrException. Providers are created lazily in getProvider, and only for partners that
 * SessionManager has a session for.
 */
package ak.im.sdk.manager

import ak.im.module.AKStrException
import ak.im.module.ChatMessage
import ak.im.utils.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.jetbrains.anko.doAsync
import java.util.concurrent.ConcurrentHashMap

object AKCUnConfirmedTopMessageManager {

    /**
     * Keyed by the with string, and shared by every thread that doAsync runs.
     */
    val providers = ConcurrentHashMap<String, AKCUnConfirmedTopMessageProvider>()

    fun add(m: ChatMessage) {
        doAsync {
            val provider = getProvider(m.with)
            provider?.add(m)
        }
    }

    fun remove(with: String, seqNos: List<Long>) {
        doAsync {
            val provider = getProvider(with)
            provider?.remove(seqNos)
        }
    }

    fun confirm(with: String, eqNos: List<Long>): Observable<String> {
        // Each subscription starts a fresh doConfirm, so subscribing twice sends the confirmation
        // twice.
        return Observable.create { emitter -> doConfirm(with, eqNos, emitter) }
    }

    private fun doConfirm(with: String, eqNos: List<Long>, emitter: ObservableEmitter<String>) {
        doAsync {
            val provider = getProvider(with)
            if (provider != null && provider.confirm(eqNos)) {
                emitter.onNext("success")
                emitter.onComplete()
            } else {
                emitter.onError(AKStrException("other exception"))
            }
        }
    }

    fun last(with: String, forceServer: Boolean): Observable<ChatMessage> {
        return Observable.create { emitter -> doLast(with, forceServer, emitter) }
    }

    private fun doLast(with: String, forceServer: Boolean, emitter: ObservableEmitter<ChatMessage>) {
        doAsync {
            val provider = getProvider(with)
            // A missing provider or a null last message falls through to onError. A non-null
            // message returns early, so exactly one terminal event is emitted.
            provider?.last(forceServer)?.apply {
                emitter.onNext(this)
                emitter.onComplete()
                return@doAsync
            }

            emitter.onError(AKStrException("other exception"))
        }
    }

    private fun getProvider(with: String): AKCUnConfirmedTopMessageProvider? {
        Log.i("TOP MESSAGE", "getProvider:$with")
        var provider = providers[with]
        if (provider == null) {
            val session = SessionManager.getInstance().getAKSession(with)
            if (session == null) {
                Log.w("TOP MESSAGE", "session is null")
                return null
            }
            val created = AKCUnConfirmedTopMessageProvider(with)
            // putIfAbsent makes two racing callers share the instance that was stored first, and
            // the other new one is dropped.
            provider = providers.putIfAbsent(with, created) ?: created
        }
        return provider
    }

}
