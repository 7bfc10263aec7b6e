// Stands in for the app's backend, the service behind UpmobApi (form-encoded POST to
// <base>/<call name>, JSON answers). A small working replacement with its own in-memory state:
// workers, app orders, YouTube orders, balances, each worker's steps per order, payouts, friends.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {
    public static final String DEFAULT_DATA = "stubs/data/backend.json";

    private static final Gson GSON = new Gson();
    private static final Set<String> CALLS = new HashSet<>(Arrays.asList("registerEmployer",
            "getMyInfoEmployer", "getPriceConfig", "getOrdersToPerfom", "getOrdersToPerfomYoutube",
            "readyToPerfom", "startPerfom", "startPerfomYoutube", "perfomReview",
            "perfomGoodReviewTop", "perfomThirdDay", "getOrder", "getPayments", "getPayHistory",
            "getMyFriends"));
    // Steps a worker records per order; a YouTube order's step is keyed "yt:" + its _id.
    private static final String TAKEN = "taken", STARTED = "start", REVIEW = "review",
            GOOD_REVIEW_TOP = "good_review_top", THIRD_DAY = "third_day", WATCHED = "watched";

    private final HttpServer http;
    private final JsonObject prices;
    private final String commission, minTransfer, reviewDelay, lotteryId;
    private final boolean showRewarded, isChecked;
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> youtubeOrders = new LinkedHashMap<>();
    private final Map<String, Worker> workers = new LinkedHashMap<>(); // by google_user_id
    private int nextWorkerId = 1001;

    private static class Worker {
        String id, googleUserId, nickName, photoUrl, deviceId;
        long kopecks;
        Worker referrer;
        final List<Worker> friends = new ArrayList<>();
        final JsonArray payouts = new JsonArray();
        final Map<String, Set<String>> steps = new HashMap<>();

        Set<String> steps(String orderId) {
            return steps.computeIfAbsent(orderId, k -> new HashSet<>());
        }
    }

    private BackendServer(int port, Reader data) throws IOException {
        JsonObject d = GSON.fromJson(data, JsonObject.class);
        prices = d.getAsJsonObject("prices");
        commission = str(d, "commission");
        minTransfer = str(d, "min_transfer");
        reviewDelay = str(d, "review_delay");
        lotteryId = str(d, "lottery_id");
        showRewarded = flag(d, "showRewarded");
        isChecked = flag(d, "is_checked");
        for (JsonElement e : d.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            // What one install pays the worker and costs the customer follows from the order's steps
            int employer = price("MINIMAL_PRICE_EMPLOYER"), customer = price("MINIMAL_PRICE_CUSTOMER");
            if (flag(o, "with_review")) {
                employer += price("REVIEW_PRICE_EMPLOYER");
                customer += price("REVIEW_PRICE_CUSTOMER");
            }
            if (flag(o, "good_review_top")) {
                employer += price("GOOD_REVIEW_TOP_EMPLOYER");
                customer += price("GOOD_REVIEW_TOP_CUSTOMER");
            }
            if (flag(o, "open_3_day")) {
                employer += price("THIRD_DAY_PRICE_EMPLOYER");
                customer += price("THIRD_DAY_PRICE_CUSTOMER");
            }
            o.addProperty("price_one_install_employer", String.valueOf(employer));
            o.addProperty("price_one_install", String.valueOf(customer));
            orders.put(str(o, "_id"), o);
        }
        for (JsonElement e : d.getAsJsonArray("youtubeOrders")) {
            youtubeOrders.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port) with the state read from data. */
    public static BackendServer start(int port, Reader data) {
        try {
            return new BackendServer(port, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens stubs/data/backend.json, relative to the working directory (the repo root). */
    public static Reader defaultData() {
        try {
            return new InputStreamReader(new FileInputStream(DEFAULT_DATA), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's Retrofit base, e.g. http://127.0.0.1:8080/api/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : DEFAULT_DATA;
        try (Reader data = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            System.out.println(start(port, data).url());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            JsonObject answer;
            synchronized (this) {
                answer = CALLS.contains(name) ? call(name, p) : null;
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject call(String name, Map<String, String> p) {
        if (name.equals("getPriceConfig")) return prices;
        if (name.equals("registerEmployer")) return register(p);
        Worker w = workers.get(p.getOrDefault("google_user_id", ""));
        if (w == null) return refusal("-1", "Пользователь не найден, войдите в аккаунт заново");
        String orderId = p.getOrDefault("order_id", "");
        JsonObject o = orders.get(orderId);
        switch (name) {
            case "getMyInfoEmployer": return myInfo(w);
            case "getOrdersToPerfom": return ordersToPerform(w);
            case "getOrdersToPerfomYoutube": return youtubeOrders(w, ok());
            case "startPerfomYoutube": return watchYoutube(w, orderId);
            case "readyToPerfom": return take(w, o, p.getOrDefault("timestamp", ""));
            case "startPerfom": return startPerform(w, o);
            case "perfomReview": return step(w, o, REVIEW, "with_review", "REVIEW_PRICE_EMPLOYER");
            case "perfomGoodReviewTop":
                return step(w, o, GOOD_REVIEW_TOP, "good_review_top", "GOOD_REVIEW_TOP_EMPLOYER");
            case "perfomThirdDay": return step(w, o, THIRD_DAY, "open_3_day", "THIRD_DAY_PRICE_EMPLOYER");
            case "getOrder": return order(w, o);
            case "getPayments": return pay(w, p);
            case "getPayHistory": {
                JsonObject a = ok();
                a.add("data", w.payouts);
                return a;
            }
            default: { // getMyFriends
                JsonArray friends = new JsonArray();
                for (Worker f : w.friends) {
                    JsonObject fo = new JsonObject();
                    fo.addProperty("nick_name", f.nickName);
                    fo.addProperty("photo_url", f.photoUrl);
                    friends.add(fo);
                }
                JsonObject a = ok();
                a.add("friends", friends);
                return a;
            }
        }
    }

    private JsonObject register(Map<String, String> p) {
        if (p.getOrDefault("timestamp", "").isEmpty())
            return refusal("-1", "Проверка капчи не пройдена, попробуйте ещё раз");
        String googleUserId = p.getOrDefault("google_user_id", "");
        if (googleUserId.isEmpty() || googleUserId.equals("null"))
            return refusal("-1", "Не удалось получить аккаунт Google, войдите заново");
        Worker w = workers.get(googleUserId);
        if (w == null) {
            String promo = p.getOrDefault("promo_id", "").trim();
            Worker referrer = null;
            if (!promo.isEmpty()) {
                for (Worker other : workers.values()) if (other.id.equals(promo)) referrer = other;
                if (referrer == null) return refusal("-1", "Промокод " + promo + " не найден");
            }
            w = new Worker();
            w.id = String.valueOf(nextWorkerId++);
            w.googleUserId = googleUserId;
            w.referrer = referrer;
            if (referrer != null) referrer.friends.add(w);
            workers.put(googleUserId, w);
        }
        w.nickName = p.getOrDefault("nick_name", "");
        w.photoUrl = p.getOrDefault("photo_url", "");
        w.deviceId = p.getOrDefault("device_id", "");
        return withBalance(ok(), w);
    }

    private JsonObject myInfo(Worker w) {
        JsonObject e = new JsonObject();
        e.addProperty("_id", w.id);
        e.addProperty("google_user_id", w.googleUserId);
        e.addProperty("nick_name", w.nickName);
        e.addProperty("photo_url", w.photoUrl);
        e.addProperty("device_id", w.deviceId);
        e.addProperty("type_os", "android");
        e.addProperty("count_money_r", money(w.kopecks));
        JsonArray bundles = new JsonArray();
        for (JsonObject o : orders.values())
            if (w.steps(str(o, "_id")).contains(STARTED)) bundles.add(str(o, "bundle"));
        e.add("installed_app_bundles", bundles);
        JsonObject a = ok();
        a.add("employer", e);
        a.addProperty("commission", commission);
        a.addProperty("min_transfer", minTransfer);
        return a;
    }

    private JsonObject ordersToPerform(Worker w) {
        JsonArray list = new JsonArray();
        for (JsonObject o : orders.values())
            if (canPay(o) && !w.steps(str(o, "_id")).contains(TAKEN)) list.add(o);
        JsonObject a = withBalance(ok(), w);
        a.addProperty("is_checked", isChecked);
        a.addProperty("showRewarded", showRewarded);
        a.addProperty("review_delay", reviewDelay);
        a.addProperty("lottery_id", lotteryId);
        a.add("orders", list);
        return a;
    }

    private JsonObject youtubeOrders(Worker w, JsonObject a) {
        JsonArray list = new JsonArray();
        for (JsonObject y : youtubeOrders.values())
            if (!w.steps("yt:" + str(y, "_id")).contains(WATCHED)) list.add(y);
        a.add("youtubeOrders", list);
        return a;
    }

    private JsonObject watchYoutube(Worker w, String id) {
        JsonObject y = youtubeOrders.get(id);
        if (y == null) return refusal("-1", "Задание не найдено");
        if (!w.steps("yt:" + id).add(WATCHED)) return refusal("-1", "Задание уже выполнено");
        credit(w, kopecks(str(y, "count_earning_employer_r")));
        return youtubeOrders(w, withBalance(ok(), w));
    }

    private JsonObject take(Worker w, JsonObject o, String captcha) {
        if (o == null) return refusal("-1", "Заказ не найден");
        if (captcha.isEmpty()) return refusal("-1", "Проверка капчи не пройдена, попробуйте ещё раз");
        if (!canPay(o)) return refusal("-2", "В заказе закончились деньги");
        w.steps(str(o, "_id")).add(TAKEN);
        return withBalance(ok(), w);
    }

    private JsonObject startPerform(Worker w, JsonObject o) {
        if (o == null) return refusal("-1", "Заказ не найден");
        Set<String> steps = w.steps(str(o, "_id"));
        if (!steps.contains(TAKEN)) return refusal("-1", "Сначала установите приложение");
        if (steps.contains(STARTED)) return refusal("-1", "Задание уже выполнено");
        if (!canPay(o)) return refusal("-2", "В заказе закончились деньги");
        o.addProperty("count_money_r",
                String.valueOf(num(o, "count_money_r") - num(o, "price_one_install")));
        steps.add(STARTED);
        credit(w, 100L * price("MINIMAL_PRICE_EMPLOYER"));
        JsonObject a = withBalance(ok(), w);
        a.addProperty("date", System.currentTimeMillis());
        return a;
    }

    /** A step after the start (review, good reviews liked, third day): paid once per worker and order. */
    private JsonObject step(Worker w, JsonObject o, String step, String orderFlag, String priceKey) {
        if (o == null) return refusal("-1", "Заказ не найден");
        if (!flag(o, orderFlag)) return refusal("-1", "В этом заказе нет такого задания");
        Set<String> steps = w.steps(str(o, "_id"));
        if (!steps.contains(STARTED)) return refusal("-1", "Сначала установите и запустите приложение");
        if (!steps.add(step)) return refusal("-1", "Задание уже выполнено");
        credit(w, 100L * price(priceKey));
        return withBalance(ok(), w);
    }

    private JsonObject order(Worker w, JsonObject o) {
        if (o == null) return refusal("-1", "Заказ не найден");
        Set<String> steps = w.steps(str(o, "_id"));
        JsonObject a = ok();
        a.addProperty("isNeed_push", flag(o, "with_review") && steps.contains(TAKEN)
                && steps.contains(STARTED) && !steps.contains(REVIEW));
        a.add("order", o);
        return a;
    }

    private JsonObject pay(Worker w, Map<String, String> p) {
        if (p.getOrDefault("timestamp", "").isEmpty())
            return refusal("-3", "Проверка капчи не пройдена, попробуйте ещё раз");
        if (p.getOrDefault("purse", "").trim().isEmpty()) return refusal("-3", "Укажите номер кошелька");
        long amount;
        try {
            amount = kopecks(p.getOrDefault("amount", ""));
        } catch (NumberFormatException | ArithmeticException e) {
            amount = -1;
        }
        if (amount <= 0) return refusal("-3", "Сумма указана неверно");
        if (amount < kopecks(minTransfer))
            return refusal("-3", "Минимальная сумма вывода — " + minTransfer + " руб.");
        if (amount > w.kopecks) return refusal("-3", "Недостаточно средств на балансе");
        w.kopecks -= amount;
        JsonObject payout = new JsonObject();
        payout.addProperty("amount", money(amount));
        payout.addProperty("time", String.valueOf(System.currentTimeMillis()));
        payout.addProperty("status", "В обработке");
        w.payouts.add(payout);
        return withBalance(ok(), w);
    }

    /** Pays the worker, and the worker's referrer PROCENT_FOR_REFERAL percent on top. */
    private void credit(Worker w, long kopecks) {
        w.kopecks += kopecks;
        if (w.referrer != null) w.referrer.kopecks += kopecks * price("PROCENT_FOR_REFERAL") / 100;
    }

    private boolean canPay(JsonObject o) {
        return num(o, "count_money_r") >= num(o, "price_one_install");
    }

    private int price(String key) {
        return prices.has(key) ? prices.get(key).getAsInt() : 0;
    }

    private static JsonObject ok() {
        JsonObject a = new JsonObject();
        a.addProperty("response", "1");
        a.addProperty("status", "OK");
        return a;
    }

    private static JsonObject withBalance(JsonObject a, Worker w) {
        a.addProperty("count_money_r", money(w.kopecks));
        return a;
    }

    /** A refused call: the code in response, the readable reason in desc and status. */
    private static JsonObject refusal(String response, String reason) {
        JsonObject a = new JsonObject();
        a.addProperty("response", response);
        a.addProperty("status", reason);
        a.addProperty("desc", reason);
        return a;
    }

    private static long kopecks(String roubles) {
        return new BigDecimal(roubles.trim()).movePointRight(2).longValueExact();
    }

    private static String money(long kopecks) {
        return BigDecimal.valueOf(kopecks, 2).stripTrailingZeros().toPlainString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    private static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
