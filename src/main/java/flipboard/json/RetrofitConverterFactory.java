/*
 * Plugs the shared Gson from JsonParser into Retrofit by passing both response and request
 * conversion to Gson's standard converter factory. Every type is accepted, so this factory should
 * come after any more specific converter factories.
 */
package flipboard.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit converter that reads and writes JSON with the app's JsonParser settings.
 */
public class RetrofitConverterFactory extends Converter.Factory {
    /**
     * Built per factory instance from JsonParser's static Gson, so all factories share one Gson.
     */
    private final GsonConverterFactory delegate = GsonConverterFactory.create(JsonParser.getGson());

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return delegate.responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
