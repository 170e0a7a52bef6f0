/*
 * Static helpers that send requests through one shared Apache HttpClient and return the response
 * body as a string.
 */
package com.fennenia.meditlistener.service;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientService {
    private static final Logger log = LoggerFactory.getLogger(HttpClientService.class);
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Returns the body for any HTTP status, including error codes. It returns null only when
     * sending or reading throws, which FileWatcherService treats as a failed sync to retry.
     */
    public static String makePostRequest(String url, String jsonPayload) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity entity = new StringEntity(jsonPayload, "UTF-8");
        httpPost.setEntity(entity);

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            log.info("http请求失败:",e);
            return null;
        }
    }

    /**
     * Unlike makePostRequest, failures propagate to the caller, and the body is decoded using the
     * response's own charset or the library default.
     */
    public static String makeGetRequest(String url) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            return EntityUtils.toString(response.getEntity());
        }
    }
}
