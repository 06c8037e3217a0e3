// Stand-in for Firebase Performance's OkHttp wrapper (com.google.firebase.perf.network.FirebasePerfOkHttpClient):
// the call is executed as is; its method, URL, status and duration go to the device log instead of being sent.
package com.google.firebase.perf.network;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {
    private static final String TAG = "FirebasePerf";

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        long start = SystemClock.uptimeMillis();
        Response response = call.execute();
        Log.i(TAG, call.request().method() + " " + call.request().url() + " " + response.code() + " "
                + (SystemClock.uptimeMillis() - start) + "ms");
        return response;
    }
}
