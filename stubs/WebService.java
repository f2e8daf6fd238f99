// Stand-in for the class's web service, which can't be had here: it serves lgin.php, webdata.php,
// getentry.php and setentry.php under /webservice/ on 127.0.0.1 from the members in stubs/members.csv.
// Run from the project's folder: java stubs/WebService.java [PORT]   (0 or none picks a free port; the first line printed names the address)
// setentry.php keeps its changes in memory while the service runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebService {
    private static final String[] ROW = {"Name", "Vorname", "Titel", "Klasse", "Strasse", "PLZ", "Ort", "Telefon",
            "Telefax", "eMail", "Mobil", "Beruf", "Freetext", "Datum"};
    private static final String[] EDITABLE = {"Name", "Vorname", "Titel", "Strasse", "EMail", "Mobil", "PLZ", "Ort",
            "Telefon", "Telefax", "Beruf", "Freetext"};
    private static final List<Map<String, String>> members = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of("stubs", "members.csv"), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(";", -1);
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(";", -1);
            Map<String, String> member = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) member.put(header[i], values[i]);
            members.add(member);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/webservice/", WebService::handle);
        server.start();
        System.out.println("WebService on http://127.0.0.1:" + server.getAddress().getPort() + "/webservice/");
    }

    private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> member = find("id", query.get("ID"));
        String answer;
        if (path.endsWith("/lgin.php")) {
            Map<String, String> user = find("user", query.get("uLog"));
            answer = user != null && user.get("password").equals(query.get("pDrv"))
                    ? "OKDAT|" + user.get("id") : "ERROR";
        } else if (path.endsWith("/webdata.php")) {
            answer = xml(members);
        } else if (path.endsWith("/getentry.php")) {
            answer = xml(member == null ? List.of() : List.of(member));
        } else if (path.endsWith("/setentry.php") && member != null) {
            for (String field : EDITABLE) {
                if (query.containsKey(field)) member.put(field.equals("EMail") ? "eMail" : field, query.get(field));
            }
            answer = "OKDAT";
        } else {
            answer = "ERROR";
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static Map<String, String> find(String key, String value) {
        for (Map<String, String> member : members) {
            if (member.get(key).equals(value)) return member;
        }
        return null;
    }

    private static String xml(List<Map<String, String>> rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rows>\n");
        for (Map<String, String> member : rows) {
            xml.append("<row>");
            for (String field : ROW) {
                xml.append('<').append(field).append('>').append(escape(member.get(field))).append("</").append(field).append('>');
            }
            xml.append("</row>\n");
        }
        return xml.append("</rows>\n").toString();
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '&' || c == '<' || c == '>' || c > 255) out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }
}
