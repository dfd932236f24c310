/*
 * Builds the cloud data stores. Each create method makes a fresh Retrofit instance for a base URL,
 * turns it into a service proxy and wraps that in a store class. Every Retrofit instance gets its
 * own OkHttp client with a 30 second read timeout, a user agent interceptor and a header
 * interceptor, plus an RxJava call adapter and a lenient Gson converter. Nothing is cached, so two
 * calls give two independent clients.
 */
package pro.theboard.network.data.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lapioworks.cards.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pro.theboard.network.data.api.AuthenticationService;
import pro.theboard.network.data.api.BoardService;
import pro.theboard.network.data.api.FeedbackService;
import pro.theboard.network.data.api.GeoReportsService;
import pro.theboard.network.data.api.ProfileService;
import pro.theboard.network.data.api.RSSService;
import pro.theboard.network.internal.gson.adapters.OldCardsTypeAdapterFactory;
import pro.theboard.network.internal.interceptors.UserAgentInterceptor;
import pro.theboard.utils.ApplicationUtil;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory class that creates the cloud data stores backed by the REST services.
 */

public class DataStoreFactory {

    /**
     * Page size returned by getLimitUpload.
     */
    private static final int DEFAULT_LIMIT_UPLOAD = 50;
    private static final int DEBUG_LIMIT_UPLOAD = 5;
    /**
     * Shared Bundle key name for paginated loading; this factory itself never reads it.
     */
    public static final String IS_PAGINATION_UPLOAD = "pagination_uploading";

    /**
     * Each create method repeats the same steps: the literal goes through
     * ApplicationUtil.getServerUrl, and that result becomes the base URL.
     */
    public ProfileDataStore createProfileDataStore(){
        Retrofit retrofit = getRestAdapter("https://api.board-app.example/");
        ProfileService api = retrofit.create(ProfileService.class);
        return new ProfileCloudDataStore(api);
    }

    public FeedbackDataStore createFeedbackDataStore() {
        Retrofit retrofit = getRestAdapter("https://api.board-app.example/");
        FeedbackService api = retrofit.create(FeedbackService.class);
        return new FeedbackCloudDataStore(api);
    }

    public AuthDataStore createAuthDataStore() {
        Retrofit retrofit = getRestAdapter("https://api.board-app.example/");
        AuthenticationService api = retrofit.create(AuthenticationService.class);
        return new AuthCloudDataStore(api);
    }

    public AuthDataStore createAuthDataStoreV2(){
        // Same service and store type as createAuthDataStore, but on the host used by the
        // deprecated settings store instead of the API host.
        Retrofit retrofit = getRestAdapter("https://board-app.example");
        AuthenticationService api = retrofit.create(AuthenticationService.class);
        return new AuthCloudDataStore(api);
    }
    public RssDataStore createRssDataStore(){
        Retrofit retrofit = getRestAdapter("https://api.board-app.example/");
        RSSService api = retrofit.create(RSSService.class);
        return null;
    }

    public GeoReportDataStore createGeoReportsDataStore(){
        // Geo reports use their own base host, separate from the feedback, profile and settings
        // services.
        Retrofit retrofit = getRestAdapter("https://reports.city.example/");
        GeoReportsService api = retrofit.create(GeoReportsService.class);
        return new GeoReportCloudDataStore(api);
    }

    /**
     * Creates one datastore provider on the API host.
     * @return {@link SettingsDataStore} implementation
     */
    public SettingsDataStore createSettingsDataStoreV3(){
        // Same service type as createSettingsDataStore, but on the API host rather than the host
        // used by createCloudDataStore.
        Retrofit retrofit = getRestAdapter("https://api.board-app.example/");
        BoardService api = retrofit.create(BoardService.class);
        return new CloudDataStore(api);
    }

    /**
     * Static, so callers can read the page size without a factory instance; it returns 50.
     */
    public static int getLimitUpload() {
        return DEFAULT_LIMIT_UPLOAD;
    }

    /**
     * Creates one datastore provider
     * @return {@link SettingsDataStore} implementation
     */
    public SettingsDataStore createSettingsDataStore(){
        // Hands back the concrete CloudDataStore from the private builder behind the
        // SettingsDataStore interface.
        return createCloudDataStore();
    }

    private CloudDataStore createCloudDataStore(){
        Retrofit retrofit = getRestAdapter("https://board-app.example");
        BoardService api = retrofit.create(BoardService.class);
        return new CloudDataStore(api);
    }

    /**
     * Read timeout in milliseconds: 1000 × 30 = 30,000, that is 30 seconds; connect and write
     * timeouts keep OkHttp's defaults.
     */
    public static final long DEFAULT_TIMEOUT = 1000 * 30;


    /**
     * The RxJava adapter lets service methods return Observables, and Gson converts request and
     * response bodies using configureGson.
     */
    private Retrofit getRestAdapter(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(ApplicationUtil.getServerUrl(baseUrl))
                .client(configureOkHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(configureGson()))
                .build();
    }

    /**
     * Lenient parsing accepts slightly malformed JSON, and serializeNulls writes null fields
     * instead of omitting them. The date pattern quotes every separator and the trailing Z, so Z
     * is matched as a literal character rather than read as a time zone.
     */
    private Gson configureGson() {
        return new GsonBuilder().setLenient()
                .serializeNulls()
                .registerTypeAdapterFactory(new OldCardsTypeAdapterFactory())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .create();
    }

    private OkHttpClient configureOkHttpClient() {
        final UserAgentInterceptor userAgentInterceptor =
                new UserAgentInterceptor(ApplicationUtil.getUserAgentString());

        // Logging verbosity comes from a build configuration constant.
        userAgentInterceptor.setLevel(BuildConfig.RETROFIT_LOG_LEVEL);

        // Application interceptors run in the order added, so the user agent interceptor sees each
        // request before RequestHeaders adds its headers.
        return new OkHttpClient.Builder().readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(new RequestHeaders())
                .build();
    }

    /**
     * Static nested class, so it holds no reference to the factory.
     */
    private static class RequestHeaders implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            //send request headers with every rest request
            Request originalRequest = chain.request();
            // header() replaces any earlier value with the same name rather than adding a second
            // one; method and body are copied from the original so that only headers change.
            Request.Builder builder = originalRequest.newBuilder()
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("x-board-appversion", "2.8.1")
                    .header("x-board-appid", ApplicationUtil.getApiKEY())
                    .method(originalRequest.method(),originalRequest.body());

            // Sends the rebuilt request down the chain and returns its response unchanged.
            return chain.proceed(builder.build());
        }
    }
}
