/*
 * Builds, at class load, one shared Retrofit builder that targets the base URL with a 5 second
 * connect timeout and 30 second read and write timeouts. It also creates a lenient Gson instance;
 * both are reached through the static instance.
 */
package in.net.telneren.constants;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClientConstants {

    public Retrofit.Builder builder;
    public Gson gson;

    public static HttpClientConstants instance = new HttpClientConstants();

    HttpClientConstants(){
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // The converter creates its own default Gson. The lenient gson field is a separate object
        // and is not used by this builder.
        builder = new Retrofit.Builder()
                .baseUrl(CommonConstants.baseURL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create());
        gson = new GsonBuilder().setLenient().create();
    }
}
