/*
 * Stand-in for the app's REST backend, which cannot be had. A small HTTP server (the JDK's
 * com.sun.net.httpserver and Gson) on 127.0.0.1 at the port that the app's apiUrl names. It keeps
 * its data in memory, loaded from a seed file (stubs/api/seed.json), and does the work behind each
 * path the app calls: logins and passcodes, profiles and images, carts and payments, attendance,
 * tracks and the last reported location of each bus. Errors come as
 * {"error":{"message":{"status":false,"message":"..."}}}.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=apistub.ApiServer -Dexec.classpathScope=test
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final int PORT = 8765;
    public static final String SEED = "stubs/api/seed.json";
    private static final int PAID = 2;
    private static final int PAST_DUE = 3;
    private static final int CANCELLED = 4;

    private final HttpServer server;
    private final JsonArray users, buses, students, statuses, invoices, paymentMethods;
    private final JsonArray carts = new JsonArray();
    private final JsonArray tracks = new JsonArray();
    private final Map<Integer, JsonObject> busLocations = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 100;

    private record Reply(int code, String type, byte[] body) {
    }

    public ApiServer(String seedFile, int port) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(seedFile))).getAsJsonObject();
        users = seed.getAsJsonArray("users");
        buses = seed.getAsJsonArray("buses");
        students = seed.getAsJsonArray("students");
        statuses = seed.getAsJsonArray("statuses");
        invoices = seed.getAsJsonArray("invoices");
        paymentMethods = seed.getAsJsonArray("payment_methods");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer(SEED, PORT);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? args[0] : SEED, PORT);
        api.server.start();
        System.out.println("API stand-in at http://127.0.0.1:" + PORT + "/api/ (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod() + " " + path, new String(body, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String request, String body) {
        Matcher image = Pattern.compile("GET image/show/([^/]+)/\\d+").matcher(request);
        if (image.matches()) {
            byte[] bytes = images.get(image.group(1));
            return bytes == null ? error(404, "Image not found") : new Reply(200, "image/jpeg", bytes);
        }
        // the numbers in the path are the ids; the rest names the call
        List<Integer> ids = new ArrayList<>();
        Matcher number = Pattern.compile("/(\\d+)(?=/|$)").matcher(request);
        while (number.find()) {
            ids.add(Integer.parseInt(number.group(1)));
        }
        Map<String, String> form = request.startsWith("POST") || request.startsWith("PUT") ? form(body) : Map.of();
        switch (request.replaceAll("/\\d+(?=/|$)", "/#")) {
            case "POST user/login": return login(form);
            case "POST user/authenticate": return authenticate(form);
            case "GET users/#/profile": return profile(ids.get(0));
            case "PUT user/profile/update": return updateProfile(form);
            case "PUT user/profile/image": return updateProfileImage(form);
            case "POST password/change": return changePassword(form);
            case "POST image/upload": return uploadImage(form);
            case "POST driver/passcode/authenticate": return checkPasscode(form);
            case "GET driver/tracking/#": return tracking(ids.get(0));
            case "POST driver/tracking/check": return openTrack(form);
            case "POST driver/tracking/stop": return stopTrack(form);
            case "POST driver/tracking/location": return reportLocation(form);
            case "POST driver/students/attendance": return attendance(JsonParser.parseString(body).getAsJsonObject());
            case "GET buses/get/all": return data(buses);
            case "GET buses/#/students": return data(where(students, "bus_id", ids.get(0)));
            case "GET parents/#/students": return data(where(students, "parent_id", ids.get(0)));
            case "GET parents/#/students/tracking": return studentsTracking(ids.get(0));
            case "GET parents/#/invoice/status/delayed": return delayedInvoices(ids.get(0));
            case "GET parents/#/cart": return cart(ids.get(0));
            case "GET parents/#/invoices/#/isBelongToCart": return isInCart(ids.get(0), ids.get(1));
            case "GET parent/buses/#/location": return busLocation(ids.get(0));
            case "POST parent/cart/add": return addToCart(form);
            case "POST parent/cart/remove": return removeFromCart(form);
            case "GET invoices/payment/methods": return json(200, paymentMethods);
            case "POST invoices/#/update": return payInvoice(ids.get(0), form);
            case "GET admin/students/#/invoices": return studentInvoices(ids.get(0));
            default: return error(404, "No such path: " + request);
        }
    }

    // accounts

    private Reply login(Map<String, String> form) {
        for (JsonElement user : users) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("email").getAsString().equalsIgnoreCase(form.getOrDefault("email", ""))
                    && u.get("password").getAsString().equals(form.get("password"))
                    && u.get("role_id").getAsString().equals(form.get("role"))) {
                JsonObject reply = flag(true, "Welcome " + u.get("firstname").getAsString());
                reply.add("data", publicUser(u));
                return json(200, reply);
            }
        }
        return error(403, "Invalid email or password");
    }

    private Reply authenticate(Map<String, String> form) {
        JsonObject user = find(users, intOf(form, "user_id"));
        boolean valid = user != null && user.get("email").getAsString().equals(form.get("email"));
        return json(200, flag(valid, valid ? "Session valid" : "Please log in"));
    }

    private Reply profile(int userId) {
        JsonObject user = find(users, userId);
        return user == null ? error(404, "User not found") : data(publicUser(user));
    }

    private Reply updateProfile(Map<String, String> form) {
        JsonObject user = find(users, intOf(form, "id"));
        if (user == null) {
            return error(403, "User not found");
        }
        for (String field : new String[]{"firstname", "lastname", "mobileNumber"}) {
            user.addProperty(field, form.getOrDefault(field, ""));
        }
        // only drivers have a passcode
        if (user.get("role_id").getAsInt() == 2 && !form.getOrDefault("passcode", "").isEmpty()) {
            user.addProperty("passcode", form.get("passcode"));
        }
        return json(200, flag(true, "Profile updated"));
    }

    private Reply changePassword(Map<String, String> form) {
        JsonObject user = find(users, intOf(form, "id"));
        if (user == null || form.getOrDefault("password", "").isEmpty()) {
            return error(403, user == null ? "User not found" : "The new password is empty");
        }
        user.addProperty("password", form.get("password"));
        return json(200, flag(true, "Password changed"));
    }

    private Reply uploadImage(Map<String, String> form) {
        byte[] bytes = Base64.getMimeDecoder().decode(form.getOrDefault("image", ""));
        if (bytes.length == 0) {
            return error(403, "No image was sent");
        }
        String name = "image" + (nextId++) + ".jpg";
        images.put(name, bytes);
        JsonObject reply = flag(true, "Image uploaded");
        reply.addProperty("imagePath", "image/show/" + name);
        reply.addProperty("imageName", name);
        return json(200, reply);
    }

    private Reply updateProfileImage(Map<String, String> form) {
        JsonObject user = find(users, intOf(form, "user_id"));
        if (user == null || !images.containsKey(form.get("image_name"))) {
            return error(403, user == null ? "User not found" : "Image not found");
        }
        user.addProperty("profileImagePath", form.get("image_name"));
        return json(200, flag(true, "Profile image updated"));
    }

    // drivers and tracks

    private Reply checkPasscode(Map<String, String> form) {
        JsonObject driver = find(users, intOf(form, "driver_id"));
        if (driver == null || driver.get("role_id").getAsInt() != 2) {
            return error(403, "Driver not found");
        }
        boolean valid = driver.get("passcode").getAsString().equals(form.get("passcode"));
        return json(200, flag(valid, valid ? "Passcode accepted" : "Wrong passcode"));
    }

    private Reply tracking(int trackId) {
        JsonObject track = find(tracks, trackId);
        if (track == null) {
            return error(404, "Track not found");
        }
        JsonObject reply = track.deepCopy();
        reply.add("bus", find(buses, track.get("bus_id").getAsInt()));
        return json(200, reply);
    }

    private JsonObject openTrackOf(String key, int id) {
        for (JsonElement track : where(tracks, key, id)) {
            if (track.getAsJsonObject().get("open").getAsBoolean()) {
                return track.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply openTrack(Map<String, String> form) {
        JsonObject track = openTrackOf("driver_id", intOf(form, "driver_id"));
        if (track == null) {
            return error(404, "No open track");
        }
        JsonObject reply = flag(true, "Open track");
        reply.addProperty("id", track.get("id").getAsInt());
        return json(200, reply);
    }

    private Reply stopTrack(Map<String, String> form) {
        JsonObject track = openTrackOf("driver_id", intOf(form, "driver_id"));
        if (track == null || track.get("id").getAsInt() != intOf(form, "tracking_id")) {
            return error(404, "No open track");
        }
        track.addProperty("open", false);
        return json(200, flag(true, "Tracking stopped"));
    }

    private Reply reportLocation(Map<String, String> form) {
        JsonObject track = find(tracks, intOf(form, "tracking_id"));
        if (track == null || !track.get("open").getAsBoolean()) {
            return error(404, "No open track");
        }
        JsonObject location = new JsonObject();
        location.addProperty("latitude", Double.parseDouble(form.get("latitude")));
        location.addProperty("longitude", Double.parseDouble(form.get("longitude")));
        busLocations.put(track.get("bus_id").getAsInt(), location);
        return json(200, flag(true, "Location saved"));
    }

    private Reply attendance(JsonObject request) {
        int busId = request.get("bus_id").getAsInt();
        JsonObject driver = find(users, request.get("driver_id").getAsInt());
        if (find(buses, busId) == null || driver == null || driver.get("role_id").getAsInt() != 2) {
            return error(404, "Bus or driver not found");
        }
        // a driver drives one bus at a time, and a bus has one driver: their earlier tracks end
        for (JsonElement t : tracks) {
            JsonObject track = t.getAsJsonObject();
            if (track.get("driver_id").equals(driver.get("id")) || track.get("bus_id").getAsInt() == busId) {
                track.addProperty("open", false);
            }
        }
        JsonArray boarded = new JsonArray();
        for (JsonElement student : request.getAsJsonArray("students")) {
            if (student.getAsJsonObject().get("has_boarded").getAsBoolean()) {
                boarded.add(student.getAsJsonObject().get("student_id"));
            }
        }
        JsonObject track = new JsonObject();
        track.addProperty("id", nextId++);
        track.addProperty("bus_id", busId);
        track.add("driver_id", driver.get("id"));
        track.addProperty("open", true);
        track.add("boarded", boarded);
        tracks.add(track);
        busLocations.remove(busId);
        JsonObject reply = flag(true, "Tracking started");
        reply.add("id", track.get("id"));
        return json(200, reply);
    }

    // parents

    private Reply studentsTracking(int parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement s : where(students, "parent_id", parentId)) {
            JsonObject student = s.getAsJsonObject();
            int busId = student.get("bus_id").getAsInt();
            JsonObject bus = find(buses, busId);
            JsonObject track = openTrackOf("bus_id", busId);
            JsonObject item = new JsonObject();
            item.addProperty("id", track == null ? 0 : track.get("id").getAsInt());
            item.add("student", student);
            item.add("bus", bus);
            JsonObject driver = publicUser(find(users, (track == null ? bus : track).get("driver_id").getAsInt()));
            driver.remove("passcode");
            item.add("driver", driver);
            item.addProperty("has_boarded", track != null && track.getAsJsonArray("boarded").contains(student.get("id")));
            list.add(item);
        }
        return data(list);
    }

    private Reply busLocation(int busId) {
        JsonObject location = busLocations.get(busId);
        return location == null ? error(404, "No location reported for this bus") : json(200, location);
    }

    private Reply delayedInvoices(int parentId) {
        int delayed = 0;
        for (JsonElement invoice : parentInvoices(parentId)) {
            if (invoice.getAsJsonObject().get("status_id").getAsInt() == PAST_DUE) {
                delayed++;
            }
        }
        return json(200, flag(delayed > 0, delayed > 0
                ? "You have " + delayed + " delayed invoice(s). Please pay them as soon as possible."
                : "No delayed invoices"));
    }

    private Reply studentInvoices(int studentId) {
        JsonArray list = new JsonArray();
        for (JsonElement invoice : where(invoices, "student_id", studentId)) {
            list.add(invoiceJson(invoice.getAsJsonObject()));
        }
        return data(list);
    }

    private Reply cart(int parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement c : where(carts, "user_id", parentId)) {
            JsonObject item = c.getAsJsonObject().deepCopy();
            JsonObject invoice = new JsonObject();
            invoice.add("data", invoiceJson(find(invoices, item.get("invoice_id").getAsInt())));
            JsonObject parent = new JsonObject();
            parent.add("data", publicUser(find(users, parentId)));
            item.add("invoice", invoice);
            item.add("parent", parent);
            list.add(item);
        }
        return data(list);
    }

    private JsonObject cartItem(int parentId, int invoiceId) {
        for (JsonElement item : where(carts, "user_id", parentId)) {
            if (item.getAsJsonObject().get("invoice_id").getAsInt() == invoiceId) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply isInCart(int parentId, int invoiceId) {
        boolean inCart = cartItem(parentId, invoiceId) != null;
        return json(200, flag(inCart, inCart ? "In the cart" : "Not in the cart"));
    }

    private Reply addToCart(Map<String, String> form) {
        int parentId = intOf(form, "user_id");
        int invoiceId = intOf(form, "invoice_id");
        if (!parentInvoices(parentId).contains(find(invoices, invoiceId))) {
            return error(404, "Invoice not found");
        }
        int status = find(invoices, invoiceId).get("status_id").getAsInt();
        if (status == PAID || status == CANCELLED) {
            return error(403, "This invoice is paid or cancelled");
        }
        if (cartItem(parentId, invoiceId) == null) {
            JsonObject item = new JsonObject();
            item.addProperty("id", nextId++);
            item.addProperty("user_id", parentId);
            item.addProperty("invoice_id", invoiceId);
            carts.add(item);
        }
        return json(200, flag(true, "Added to cart"));
    }

    private Reply removeFromCart(Map<String, String> form) {
        JsonObject item = cartItem(intOf(form, "user_id"), intOf(form, "invoice_id"));
        if (item == null) {
            return error(404, "Invoice not in the cart");
        }
        carts.remove(item);
        return json(200, flag(true, "Removed from cart"));
    }

    private Reply payInvoice(int invoiceId, Map<String, String> form) {
        JsonObject invoice = find(invoices, invoiceId);
        if (invoice == null || find(paymentMethods, intOf(form, "payment_method_id")) == null) {
            return error(403, invoice == null ? "Invoice not found" : "Unknown payment method");
        }
        int status = invoice.get("status_id").getAsInt();
        if (status == PAID || status == CANCELLED) {
            return error(403, "This invoice is paid or cancelled");
        }
        if (Double.parseDouble(form.getOrDefault("total_amount", "0")) != invoice.get("TotalAmount").getAsDouble()) {
            return error(403, "The amount is not the invoice's total");
        }
        invoice.addProperty("status_id", PAID);
        for (JsonElement item : where(carts, "invoice_id", invoiceId)) {
            carts.remove(item);
        }
        return json(200, flag(true, "Invoice paid"));
    }

    private JsonArray parentInvoices(int parentId) {
        JsonArray list = new JsonArray();
        for (JsonElement student : where(students, "parent_id", parentId)) {
            list.addAll(where(invoices, "student_id", student.getAsJsonObject().get("id").getAsInt()));
        }
        return list;
    }

    private JsonObject invoiceJson(JsonObject invoice) {
        JsonObject reply = invoice.deepCopy();
        reply.add("status", find(statuses, invoice.get("status_id").getAsInt()));
        reply.add("student", find(students, invoice.get("student_id").getAsInt()));
        return reply;
    }

    // helpers

    private static JsonObject publicUser(JsonObject user) {
        JsonObject reply = user.deepCopy();
        reply.remove("password");
        return reply;
    }

    private static JsonObject find(JsonArray list, int id) {
        JsonArray found = where(list, "id", id);
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    private static JsonArray where(JsonArray list, String key, int value) {
        JsonArray found = new JsonArray();
        for (JsonElement item : list) {
            JsonElement field = item.getAsJsonObject().get(key);
            if (field != null && field.getAsInt() == value) {
                found.add(item);
            }
        }
        return found;
    }

    private static int intOf(Map<String, String> form, String key) {
        try {
            return Integer.parseInt(form.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonObject flag(boolean status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static Reply data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(200, reply);
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JsonObject error = new JsonObject();
        error.add("message", flag(false, message));
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return json(code, reply);
    }
}
