package flipboard.toolbox

import android.content.Context
import flipboard.util.sanitize
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/**
 * The system's default User-Agent and whether it had to be changed to be a legal header value.
 */
fun Context.userAgentPair(): Pair<String?, Boolean> {
    val agent = System.getProperty("http.agent")
    return Pair(agent, agent != null && agent.sanitize() != agent)
}
