/*
 * Executes a Brand Safety request synchronously through Firebase's performance wrapper, parses the
 * JSON body into BrandSafetyKeys, then closes the response.
 */
package flipboard.service

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.json.JsonParser
import flipboard.model.BrandSafetyKeys
import okhttp3.Call
import rx.functions.Func1

object BrandSafetyKeysMapper : Func1<Call, BrandSafetyKeys> {

    override fun call(call: Call) = FirebasePerfOkHttpClient.execute(call).use { response ->
        JsonParser.parse(response.body()?.byteStream(),
                BrandSafetyKeys::class.java)
    }
}
