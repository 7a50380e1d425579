/*
 * Stand-in for the dynamic NC2 server behind NewsNC2RESTClient (part of StubServer): it builds the
 * flip start page from the ressort paths and search items asked for, searches the articles of the
 * static store, keeps push registrations per device token and stores reporter mails (with their
 * image) under dataDir/mail.
 */
package com.branetra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Nc2Handler implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] SEARCHED_FIELDS = {"title", "subTitle", "teaserText", "firstHeadline", "secondHeadline", "content"};

    private final StubServer server;
    private final Map<String, Set<String>> pushRegistrations = new LinkedHashMap<>();
    private int mails;

    Nc2Handler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/nc2/", "");
        Map<String, List<String>> query = StubServer.query(exchange);
        switch (path.replaceFirst("/$", "")) {
            case "flipapi/getflipview":
                StubServer.send(exchange, 200, JSON, flipView(query.getOrDefault("ressortPath", List.of()), query.getOrDefault("searchItem", List.of())).toString());
                break;
            case "flipapi/reloadSearchItem":
                StubServer.send(exchange, 200, JSON, topic(StubServer.first(query, "searchItem")).toString());
                break;
            case "search/searchJSON":
                StubServer.send(exchange, 200, JSON, search(StubServer.first(query, "q")).toString());
                break;
            case "pushNotification/pushCategories":
                StubServer.send(exchange, 200, JSON, pushCategories(StubServer.first(query, "token")).toString());
                break;
            case "pushNotification/addDeviceToPushCategories":
                StubServer.send(exchange, 200, JSON, String.valueOf(register(StubServer.form(exchange), true)));
                break;
            case "pushNotification/removeDeviceFromPushCategories":
                StubServer.send(exchange, 200, JSON, String.valueOf(register(StubServer.form(exchange), false)));
                break;
            case "mailAPI/send":
                StubServer.send(exchange, 200, JSON, String.valueOf(storeMail(exchange)));
                break;
            default:
                StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * The start data: one tile per known ressort path (the ressort with its first headline), one
     * topic per search item, and the top teasers and breaking news of flip/flipView.json.
     */
    private JsonObject flipView(List<String> ressortPaths, List<String> searchItems) throws IOException {
        JsonObject flip = read(server.file("s3/flip/flipView.json"));
        JsonObject result = new JsonObject();
        JsonArray ressorts = new JsonArray();
        for (String ressortPath : ressortPaths) {
            File file = server.file("s3/ressorts/" + ressortPath);
            if (file != null) {
                JsonObject ressort = read(file);
                JsonArray articles = ressort.getAsJsonArray("articles");
                if (articles != null && articles.size() > 0) {
                    ressort.add("firstArticleHeadline1", articles.get(0).getAsJsonObject().get("title"));
                }
                ressorts.add(ressort);
            }
        }
        JsonArray topics = new JsonArray();
        for (String searchItem : searchItems) {
            topics.add(topic(searchItem));
        }
        result.add("ressorts", ressorts);
        result.add("topics", topics);
        result.add("topTeasers", flip.get("topTeasers"));
        result.add("breakingNews", flip.get("breakingNews"));
        return result;
    }

    /** A user's topic: the search result for its search item, with the first hit's picture. */
    private JsonObject topic(String searchItem) throws IOException {
        JsonObject topic = search(searchItem);
        topic.addProperty("topic", true);
        JsonArray articles = topic.getAsJsonArray("articles");
        if (articles.size() > 0) {
            JsonObject first = articles.get(0).getAsJsonObject();
            topic.add("searchImage", first.get("imageURL"));
            topic.add("firstArticleHeadline1", first.get("title"));
        }
        return topic;
    }

    /** A ressort of all articles whose text holds the query (ignoring case), by article file name. */
    private JsonObject search(String q) throws IOException {
        JsonArray hits = new JsonArray();
        File[] files = new File(server.dataDir(), "s3/articles").listFiles();
        if (!q.trim().isEmpty() && files != null) {
            Arrays.sort(files);
            String needle = q.trim().toLowerCase(Locale.GERMAN);
            for (File file : files) {
                JsonObject article = read(file);
                for (String field : SEARCHED_FIELDS) {
                    JsonElement value = article.get(field);
                    if (value != null && value.isJsonPrimitive() && value.getAsString().toLowerCase(Locale.GERMAN).contains(needle)) {
                        hits.add(article);
                        break;
                    }
                }
            }
        }
        JsonObject ressort = new JsonObject();
        ressort.addProperty("searchItem", q);
        ressort.add("articles", hits);
        return ressort;
    }

    private synchronized JsonObject pushCategories(String token) {
        JsonArray categories = new JsonArray();
        for (String name : pushRegistrations.getOrDefault(token, Set.of())) {
            categories.add(name);
        }
        JsonObject result = new JsonObject();
        result.add("categories", categories);
        return result;
    }

    /** Adds or removes the device's channels; false without a device token. */
    private synchronized boolean register(Map<String, List<String>> form, boolean add) {
        String token = StubServer.first(form, "deviceToken");
        if (token.isEmpty()) {
            return false;
        }
        Set<String> channels = pushRegistrations.computeIfAbsent(token, k -> new LinkedHashSet<>());
        List<String> names = form.getOrDefault("categoryNames", List.of());
        if (add) {
            channels.addAll(names);
        } else {
            channels.removeAll(names);
        }
        return true;
    }

    /**
     * Stores the multipart message as dataDir/mail/message_N.json ({"body","telefon","email",
     * "image"}), its picture as dataDir/mail/message_N_FILENAME. Text parts come as plain text.
     */
    private synchronized boolean storeMail(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return false;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = exchange.getRequestBody().readAllBytes();

        File dir = new File(server.dataDir(), "mail");
        dir.mkdirs();
        String name = "message_" + (++mails);
        JsonObject message = new JsonObject();
        for (byte[] part : split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, headerEnd + 4, Math.max(headerEnd + 4, part.length - 2));
            String partName = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                String stored = name + "_" + new File(fileName).getName();
                Files.write(new File(dir, stored).toPath(), content);
                message.addProperty("image", stored);
            } else if (partName != null) {
                message.addProperty(partName, new String(content, StandardCharsets.UTF_8));
            }
        }
        // written aside and moved in, so a reader never sees half a message
        File part = new File(dir, name + ".json.part");
        Files.write(part.toPath(), message.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(dir, name + ".json").toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        return true;
    }

    private static String attribute(String headers, String attribute) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** The parts between the delimiters, each starting after the delimiter's line end. */
    private static List<byte[]> split(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new java.util.ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, from);
            if (next < 0 || from > body.length) {
                break;
            }
            parts.add(Arrays.copyOfRange(body, from, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JsonObject read(File file) throws IOException {
        return JsonParser.parseString(server.text(file)).getAsJsonObject();
    }
}
