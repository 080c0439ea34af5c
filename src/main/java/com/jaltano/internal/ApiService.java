package com.jaltano.internal;

import com.jaltano.model.AnnouncementList;
import com.jaltano.model.AppConfig;
import com.jaltano.model.ServerTime;

import e.b.k;
import e.b.p;
import e.b.s;
import e.b.y;

import okhttp3.RequestBody;

public interface ApiService {

    /**
     * ping always uses HTTPS on whatever host is passed in, not a fixed base address.
     */
    @k(a = "TIMEOUT:3000")
    @e.b.f(a = "https://{host}/api/v3/ping")
    e.b_2<ServerTime> ping(@s(a = "host") String host);

    @e.b.f(a = "https://service.example/endpoints/available")
    e.b_2<AppConfig> fetchAvailableEndpoints();

    @e.b.f
    e.b_2<String> getUrlWithHeader(@y String url, @e.b.i(a = "Content-Type") String contentType);

    @e.b.f
    e.b_2<AnnouncementList> getUrl(@y String url);

    /**
     * Allows a far longer TIMEOUT value than ping, 60000 against 3000.
     */
    @k(a = "TIMEOUT:60000")
    @p
    e.b_2<Void> putUrl(@y String url, @e.b.a_2 RequestBody body);
}
