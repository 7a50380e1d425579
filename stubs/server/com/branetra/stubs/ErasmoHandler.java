/*
 * Stand-in for the ERASMO subscription service (part of StubServer), served under /erasmo/: the
 * REST calls of ErasmoRESTClient (answers in its XML) and the pages gui/login and gui/myabo that
 * AuthActivity's web view shows. A plain sign-in service: it hands out anonymous tokens, grants no
 * profile and refuses every pass (status 400, not saved). Its pages are plain HTML whose links are
 * the erasmo: URLs the app handles; they also answer the app's emoGUI.action('universal.cancel').
 * register() points the app at it (news.erasmo.url, news.erasmo.gui.url).
 */
package com.branetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ErasmoHandler implements HttpHandler {

    private static final String XML = "application/xml; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /** The products "Mein Abo" offers (the store's product ids). */
    static final String[] PRODUCTS = {"abo_digital_monat", "abo_digital_jahr"};

    static void register(StubServer server) {
        server.handle("/erasmo/", new ErasmoHandler());
        System.setProperty("news.erasmo.url", server.url("erasmo/"));
        System.setProperty("news.erasmo.gui.url", server.url("erasmo/"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/erasmo/", "").replaceFirst("/$", "");
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, List<String>> params = post ? StubServer.form(exchange) : StubServer.query(exchange);
        switch (path) {
            case "getProfileIds":
                StubServer.send(exchange, 200, XML, result(200, "getProfileIds", StubServer.first(params, "authtoken"), null));
                break;
            case "renewAuthtoken":
            case "authtoken/anonymous":
                StubServer.send(exchange, 200, XML, result(201, path, "anonymous-" + UUID.randomUUID(), StubServer.first(params, "uuid")));
                break;
            case "user/pass":
                StubServer.send(exchange, 200, XML, result(400, "pass", StubServer.first(params, "authtoken"), null));
                break;
            case "gui/login":
                StubServer.send(exchange, 200, HTML, post ? signedIn() : loginPage(StubServer.first(params, "area")));
                break;
            case "gui/myabo":
                StubServer.send(exchange, 200, HTML, myAboPage(StubServer.first(params, "authtoken")));
                break;
            default:
                StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String result(int status, String method, String token, String uuid) {
        return "<result status=\"" + status + "\" method=\"" + method + "\">"
                + (token == null || token.isEmpty() ? "" : "<authToken>" + escape(token) + "</authToken>")
                + (uuid == null || uuid.isEmpty() ? "" : "<uuid>" + escape(uuid) + "</uuid>")
                + "</result>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<script>var emoGUI={action:function(a){if(a=='universal.cancel'){location.href='erasmo://universal/canceled?status=2';}}};</script>"
                + "</head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"login\"><input name=\"user\" placeholder=\"E-Mail\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Passwort\"><button type=\"submit\">Anmelden</button></form>";
    }

    private static String loginPage(String area) {
        return page("Anmelden", "<p>Für diesen Inhalt (" + escape(area) + ") ist ein Abonnement nötig.</p>" + loginForm()
                + "<p><a href=\"erasmo://universal/exit\">Zurück</a></p>");
    }

    /** The answer to the login form: a signed-in user gets a token, but no profile. */
    private static String signedIn() {
        String link = "erasmo://login/succeeded?authtoken=anonymous-" + UUID.randomUUID();
        return page("Anmelden", "<p><a id=\"next\" href=\"" + link + "\">Weiter</a></p>"
                + "<script>location.href=document.getElementById('next').href;</script>");
    }

    private static String myAboPage(String token) {
        StringBuilder body = new StringBuilder("<p>Sie haben kein Abonnement.</p><ul>");
        for (String product : PRODUCTS) {
            body.append("<li><a href=\"erasmo://myabo/selected?productkey=").append(product).append("\">")
                    .append(product).append("</a></li>");
        }
        body.append("</ul>");
        body.append(token.isEmpty() ? loginForm() : "<p><a href=\"erasmo://myabo/logout/succeeded\">Abmelden</a></p>");
        body.append("<p><a href=\"erasmo://myabo/exit\">Schließen</a></p>");
        return page("Mein Abo", body.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
