// Stand-in for ExoPlayer's extension-okhttp OkHttpDataSourceFactory (not served): hands on to 2.14.2's DefaultHttpDataSource.Factory.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import okhttp3.Call;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final DefaultHttpDataSource.Factory factory;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        // callFactory is ignored, so requests go over HttpURLConnection rather than through
        // OkHttp.
        factory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        return factory.createDataSource();
    }
}
