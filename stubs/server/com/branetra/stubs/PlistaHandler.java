/*
 * Stand-in for the Plista recommendation and ad service (part of StubServer), reached by
 * PlistaRestClient under /plista/ (news.plista.url). GET recommendation/{domainId}/app/?count=&
 * objectid= (Basic authorization required) recommends up to count other articles of the static
 * store, info articles left out, in Plista's form: url, title, text, img, kicker, type "article"
 * and objectid "pu1ar<node id>". It serves no ads.
 */
package com.branetra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.List;

class PlistaHandler implements HttpHandler {

    private final StubServer server;

    private PlistaHandler(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        server.handle("/plista/", new PlistaHandler(server));
        System.setProperty("news.plista.url", server.url("plista/"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (!path.matches("/plista/recommendation/[^/]+/app/?")) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            StubServer.send(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        Map<String, List<String>> params = StubServer.query(exchange);
        String count = StubServer.first(params, "count");
        int max = count.isEmpty() ? 4 : Integer.parseInt(count);
        String asked = "article_" + StubServer.first(params, "objectid") + ".json";

        File[] files = new File(server.dataDir(), "s3/articles").listFiles();
        Arrays.sort(files);
        JsonArray recommendations = new JsonArray();
        for (File file : files) {
            if (recommendations.size() >= max) {
                break;
            }
            if (file.getName().equals(asked) || file.getName().startsWith("article_9")) {
                continue;
            }
            JsonObject article = JsonParser.parseString(server.text(file)).getAsJsonObject();
            String nodeId = article.get("articleNodeId").getAsString();
            JsonObject recommendation = new JsonObject();
            recommendation.addProperty("url", server.url("s3/articles/" + file.getName()));
            recommendation.addProperty("status", "ok");
            recommendation.addProperty("title", string(article, "firstHeadline"));
            recommendation.addProperty("text", string(article, "teaserText"));
            recommendation.addProperty("img", string(article, "imageURL"));
            recommendation.addProperty("kicker", string(article, "ressortTitle"));
            recommendation.addProperty("type", "article");
            recommendation.addProperty("objectid", "pu1ar" + nodeId);
            recommendations.add(recommendation);
        }
        StubServer.send(exchange, 200, "application/json; charset=utf-8", recommendations.toString());
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }
}
