// Stand-in for the app's API server (the maker's server, which can't be had): the in-memory state and the v2 API
// logic behind StubServer. Every answer is computed from the state that earlier requests made.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubState {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final long TOKEN_LIFE = 10 * 60 * 1000L;
    private static final long RATE_WINDOW = 10 * 60 * 1000L;
    private static final int RATE_MAX = 10;
    private static final String NUMBER = "98[0-9]{10}";
    private static final Pattern AGENT = Pattern.compile("syrodor (\\d+(?:\\.\\d+)*)\\b.*");

    /** An error answer: HTTP status and JSON body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            this(status, obj("message", message));
        }

        Fail(int status, JsonObject body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    static final class User { String number, name = "", password, notification; long created, modified; }
    static final class Fund { int id; String name, subtitle, type = "generic", iban, owner; long created, modified; }
    static final class Member { int fundId; String number, permission; long created, modified; }
    static final class Bill {
        int id, fundId;
        long amount, requestTime, rejectTime, payTime, transferEstimate, created, modified, display;
        String code, note, payerNumber, payerName, requester, state, rejecter, payWage, payTrace, transferTrace,
                fundName, owner, iban;
    }
    static final class Form { int id, code, fundId; long amount, created, modified; String note, remark; boolean active; }
    static final class Terminal { String number, iban, nid, birthdate, terminal = "", state; long created, modified; }
    static final class RequestToken { String token, number, code; long created; int failures; }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Fund> funds = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<Integer, Bill> bills = new LinkedHashMap<>();
    final Map<Integer, Form> forms = new LinkedHashMap<>();
    final List<Terminal> terminals = new ArrayList<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, List<Long>> issued = new HashMap<>();
    private final Map<String, String> ibanOwners;
    private final SecureRandom random = new SecureRandom();
    private int fundSeq = 100, billSeq = 1000, formSeq = 500;
    private long lastNow;

    final String urlPrefix;
    String androidMin = "3.0.0", androidLatest = "3.3.2", androidDate = "2018-01-01";
    long limitMin = 10000, limitGenericMax = 500000000, limitMax = 2000000000;

    StubState(String urlPrefix, Map<String, String> ibanOwners) {
        this.urlPrefix = urlPrefix;
        this.ibanOwners = ibanOwners;
    }

    // ---- the v2 API: segs are the path parts after "/v2/" ----

    JsonElement api(String method, String[] segs, String since, String body, String token, String agent) {
        if (segs.length == 1 && segs[0].equals("clients") && method.equals("GET"))
            return clients();
        checkVersion(agent);
        StringBuilder shape = new StringBuilder(method).append(" {n}");
        for (int i = 1; i < segs.length; i++)
            shape.append('/').append(segs[i].matches("request-tokens|diff|ibans|funds|members|bills|notification"
                    + "|access-tokens|close-fund|forms") ? segs[i] : "*");
        String n = segs[0];
        JsonElement b = parse(body);
        switch (shape.toString()) {
            case "POST {n}/request-tokens": return requestToken(n, b);
            case "POST {n}/request-tokens/*": return accessToken(n, segs[2], object(b));
        }
        String me = accessTokens.get(token == null ? "" : token);
        if (me == null || !me.equals(n))
            throw new Fail(401, "unknown access token");
        switch (shape.toString()) {
            case "GET {n}/diff": return diff(me, since);
            case "PUT {n}": return changeUser(me, object(b));
            case "GET {n}/ibans/*": return ibanInfo(me, segs[2]);
            case "POST {n}/funds": return addFund(me, object(b));
            case "PUT {n}/funds/*": return modifyFund(me, id(segs[2]), object(b));
            case "PUT {n}/funds/*/members/*": return addMember(me, id(segs[2]), segs[4], object(b));
            case "POST {n}/funds/*/bills": return addBills(me, id(segs[2]), b);
            case "DELETE {n}/funds/*/bills/*": return cancelBill(me, id(segs[2]), id(segs[4]));
            case "PUT {n}/notification": return notification(me, object(b));
            case "DELETE {n}/access-tokens/*":
                accessTokens.remove(token);
                return new JsonObject();
            case "POST {n}/close-fund": return closeFund(me, object(b));
            case "POST {n}/forms": return addForm(me, object(b));
            case "PUT {n}/forms/*": return editForm(me, id(segs[2]), object(b));
            default: throw new Fail(404, "no such endpoint: " + shape);
        }
    }

    private JsonObject clients() {
        return obj("android", obj("min", androidMin, "latest", androidLatest, "date", androidDate),
                "ios", obj("min", "1.0.0", "latest", "1.0.0", "date", "2018-01-01"),
                "support_tel", obj("label", "021-12345678", "number", "982112345678"),
                "bill_amount_limits", obj("min", Long.toString(limitMin), "generic_max", Long.toString(limitGenericMax),
                        "max", Long.toString(limitMax)),
                "url_prefix", urlPrefix);
    }

    /** 426 when the User-Agent "syrodor X.Y.Z / ..." names a version below android min. */
    private void checkVersion(String agent) {
        Matcher m = AGENT.matcher(agent == null ? "" : agent);
        if (m.matches() && compareVersions(m.group(1), androidMin) < 0)
            throw new Fail(426, "upgrade required: " + androidMin);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private JsonObject requestToken(String n, JsonElement body) {
        if (!n.matches(NUMBER) || !body.isJsonPrimitive() || !n.equals(body.getAsString()))
            throw new Fail(400, "bad number");
        long now = now();
        List<Long> times = issued.computeIfAbsent(n, k -> new ArrayList<>());
        times.removeIf(t -> t < now - RATE_WINDOW);
        if (times.size() >= RATE_MAX)
            throw new Fail(403, obj("error", "too many requests", "until", time(times.get(0) + RATE_WINDOW)));
        times.add(now);
        RequestToken t = new RequestToken();
        t.token = hex(16);
        t.number = n;
        t.code = String.format("%06d", random.nextInt(1000000));
        t.created = now;
        requestTokens.put(t.token, t);
        lastCodes.put(n, t.code);
        System.out.println("stub: activation code for " + n + " is " + t.code);
        return obj("request_token", t.token);
    }

    private JsonObject accessToken(String n, String token, JsonObject body) {
        RequestToken t = requestTokens.get(token);
        if (t == null || !t.number.equals(n))
            throw new Fail(400, "invalid request token");
        if (now() - t.created > TOKEN_LIFE) {
            requestTokens.remove(token);
            throw new Fail(410, "request token expired");
        }
        User u = users.get(n);
        String password = str(body, "password");
        boolean codeOk = t.code.equals(str(body, "code"));
        if (codeOk && u != null && u.password != null && password == null)
            throw new Fail(423, "password required");
        if (!codeOk || (u != null && u.password != null && !u.password.equals(password))) {
            if (++t.failures >= 5)
                requestTokens.remove(token);
            throw new Fail(403, codeOk ? "wrong password" : "wrong code");
        }
        requestTokens.remove(token);
        u = user(n);
        String access = hex(16);
        accessTokens.put(access, n);
        JsonArray previews = new JsonArray();
        for (Member m : members) {
            if (!m.number.equals(n) || m.permission.equals("none"))
                continue;
            Fund f = funds.get(m.fundId);
            long last = 0;
            for (Bill b : bills.values())
                if (b.fundId == f.id)
                    last = Math.max(last, b.created);
            previews.add(obj("fund_id", f.id, "name", f.name, "subtitle", f.subtitle, "type", f.type,
                    "permission", m.permission, "last_bill_created", time(last)));
        }
        return obj("access_token", access, "name", u.name, "funds", previews);
    }

    /** Everything visible to me that changed at or after since; a (re)gained membership resends its whole fund. */
    private JsonObject diff(String me, String sinceText) {
        long since = 0;
        if (sinceText != null && !sinceText.trim().isEmpty()) {
            try {
                since = Instant.from(TIME.parse(sinceText.trim())).toEpochMilli();
            } catch (RuntimeException e) {
                throw new Fail(400, "bad since");
            }
        }
        long until = now();
        JsonArray jFunds = new JsonArray(), jMembers = new JsonArray(), jBills = new JsonArray(), jForms = new JsonArray(),
                jTerminals = new JsonArray(), jUsers = new JsonArray();
        Set<Integer> active = new LinkedHashSet<>(), sentFunds = new LinkedHashSet<>();
        Set<String> related = new LinkedHashSet<>(), referenced = new HashSet<>();
        related.add(me);
        for (Member m : members) {
            if (!m.number.equals(me))
                continue;
            if (!m.permission.equals("none"))
                active.add(m.fundId);
            else if (m.modified >= since)
                jMembers.add(json(m));
        }
        for (int fundId : active) {
            boolean all = member(fundId, me).modified >= since;
            if (all || funds.get(fundId).modified >= since)
                sentFunds.add(fundId);
            for (Member m : members) {
                if (m.fundId != fundId)
                    continue;
                related.add(m.number);
                if (all || m.modified >= since) {
                    jMembers.add(json(m));
                    referenced.add(m.number);
                }
            }
            for (Bill b : bills.values()) {
                if (b.fundId != fundId)
                    continue;
                related.add(b.payerNumber);
                related.add(b.requester);
                if (all || b.modified >= since) {
                    jBills.add(json(b));
                    referenced.add(b.payerNumber);
                    referenced.add(b.requester);
                }
            }
            for (Form f : forms.values())
                if (f.fundId == fundId && (all || f.modified >= since))
                    jForms.add(json(f));
        }
        for (Bill b : bills.values()) {
            if (!b.payerNumber.equals(me) || active.contains(b.fundId))
                continue;
            related.add(b.requester);
            if (b.modified >= since) {
                jBills.add(json(b));
                referenced.add(b.requester);
                sentFunds.add(b.fundId);
            } else if (funds.get(b.fundId).modified >= since) {
                sentFunds.add(b.fundId);
            }
        }
        for (int fundId : sentFunds)
            jFunds.add(json(funds.get(fundId)));
        for (String number : related) {
            User u = users.get(number);
            if (u != null && (u.modified >= since || referenced.contains(number)))
                jUsers.add(obj("number", u.number, "name", u.name, "created", time(u.created), "modified", time(u.modified)));
        }
        for (Terminal t : terminals)
            if (t.number.equals(me) && t.modified >= since)
                jTerminals.add(json(t));
        return obj("until", time(until), "users", jUsers, "funds", jFunds, "memberships", jMembers, "bills", jBills,
                "forms", jForms, "terminals", jTerminals);
    }

    private JsonObject changeUser(String me, JsonObject body) {
        String name = str(body, "name");
        if (name == null || name.trim().isEmpty() || name.trim().length() > 50)
            throw new Fail(400, "bad name");
        User u = user(me);
        u.name = name.trim();
        u.modified = now();
        return new JsonObject();
    }

    private JsonObject ibanInfo(String me, String iban) {
        String owner = ibanOwner(iban);
        Terminal t = terminal(me, iban);
        return obj("account_owner", owner, "terminal", t == null ? null : obj("iban", t.iban, "nid", t.nid,
                "birthdate", t.birthdate, "terminal", t.terminal, "state", t.state, "editable", t.terminal.isEmpty()));
    }

    private JsonObject addFund(String me, JsonObject body) {
        String iban = str(body, "iban");
        String owner = ibanOwner(iban);
        saveTerminal(me, iban, str(body, "nid"), str(body, "birthdate"));
        long now = now();
        Fund f = new Fund();
        f.id = fundSeq++;
        f.iban = iban;
        f.owner = owner;
        f.name = owner;
        String subtitle = str(body, "subtitle");
        f.subtitle = subtitle != null && !subtitle.trim().isEmpty() ? subtitle.trim()
                : "\u062d\u0633\u0627\u0628 " + iban.substring(iban.length() - 4);
        f.created = f.modified = now;
        funds.put(f.id, f);
        setMember(f.id, me, "owner");
        return obj("fund_id", f.id, "iban", f.iban, "subtitle", f.subtitle, "name", f.name, "account_owner", f.owner);
    }

    private JsonObject modifyFund(String me, int fundId, JsonObject body) {
        Fund f = fund(fundId);
        if (!permission(fundId, me).equals("owner"))
            throw new Fail(403, "no permission");
        if (f.type.equals("verified"))
            throw new Fail(423, "verified fund");
        String iban = str(body, "iban");
        String owner = ibanOwner(iban);
        saveTerminal(me, iban, str(body, "nid"), str(body, "birthdate"));
        f.iban = iban;
        f.owner = owner;
        f.name = owner;
        String subtitle = str(body, "subtitle");
        if (subtitle != null && !subtitle.trim().isEmpty())
            f.subtitle = subtitle.trim();
        f.modified = now();
        return new JsonObject();
    }

    private JsonObject addMember(String me, int fundId, String number, JsonObject body) {
        String permission = str(body, "permission");
        if (permission == null || !permission.matches("owner|editor|viewer|none") || !number.matches(NUMBER))
            throw new Fail(400, "bad member or permission");
        fund(fundId);
        String mine = permission(fundId, me);
        boolean leaving = number.equals(me) && permission.equals("none") && !mine.equals("none");
        if (!mine.equals("owner") && !leaving)
            throw new Fail(403, "no permission");
        setMember(fundId, number, permission);
        return new JsonObject();
    }

    private JsonArray addBills(String me, int fundId, JsonElement body) {
        Fund f = fund(fundId);
        if (!isEditor(fundId, me))
            throw new Fail(403, "no permission");
        if (!body.isJsonArray() || body.getAsJsonArray().size() == 0)
            throw new Fail(400, "bills expected");
        LocalDate today = LocalDate.now();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject p = object(e);
            String payer = str(p, "payer_number"), due = str(p, "due");
            if (payer == null || !payer.matches(NUMBER))
                throw new Fail(400, "bad payer number");
            checkAmount(f, amount(str(p, "amount")), false);
            if (due != null && due.matches("\\d{4}-\\d{2}-\\d{2}")) {
                LocalDate d = LocalDate.parse(due);
                if (d.isBefore(today.minusDays(1)))
                    throw new Fail(413, "due too old");
                if (d.isAfter(today.plusYears(1)))
                    throw new Fail(414, "due too late");
            }
        }
        JsonArray out = new JsonArray();
        long now = now();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            Bill b = new Bill();
            b.id = billSeq++;
            b.fundId = fundId;
            b.code = code();
            b.amount = amount(str(p, "amount"));
            b.note = str(p, "note");
            b.payerNumber = str(p, "payer_number");
            b.payerName = str(p, "payer_name");
            b.requester = me;
            b.state = "request";
            b.fundName = f.name;
            b.owner = f.owner;
            b.iban = f.iban;
            b.requestTime = b.created = b.modified = b.display = now;
            bills.put(b.id, b);
            out.add(obj("bill_id", b.id, "code", b.code, "fund_id", b.fundId, "amount", Long.toString(b.amount),
                    "note", b.note, "payer_number", b.payerNumber, "payer_name", b.payerName, "requester", b.requester,
                    "requested", time(b.requestTime)));
        }
        return out;
    }

    private JsonObject cancelBill(String me, int fundId, int billId) {
        Bill b = bills.get(billId);
        if (b == null || b.fundId != fundId)
            throw new Fail(404, "no such bill");
        if (!isEditor(fundId, me) && !b.payerNumber.equals(me))
            throw new Fail(403, "no permission");
        if (b.state.equals("pay"))
            throw new Fail(409, "bill already paid");
        if (b.state.equals("request")) {
            b.state = "reject";
            b.rejecter = me;
            b.rejectTime = b.display = b.modified = now();
        }
        return new JsonObject();
    }

    private JsonObject notification(String me, JsonObject body) {
        String id = str(body, "id");
        if (id == null || id.trim().isEmpty())
            throw new Fail(400, "no token");
        user(me).notification = id;
        return new JsonObject();
    }

    private JsonObject closeFund(String me, JsonObject body) {
        Fund f = fund(body.has("fund_id") ? id(body.get("fund_id").getAsString()) : -1);
        if (!permission(f.id, me).equals("owner"))
            throw new Fail(403, "no permission");
        if (f.type.equals("verified"))
            throw new Fail(423, "verified fund");
        long now = now();
        for (Member m : members) {
            if (m.fundId == f.id && !m.permission.equals("none")) {
                m.permission = "none";
                m.modified = now;
            }
        }
        return new JsonObject();
    }

    private JsonObject addForm(String me, JsonObject body) {
        int fundId = body.has("fund_id") ? id(body.get("fund_id").getAsString()) : -1;
        if (!funds.containsKey(fundId) || !isEditor(fundId, me))
            throw new Fail(403, "no permission");
        Form f = new Form();
        f.amount = amount(str(body, "amount"));
        checkAmount(funds.get(fundId), f.amount, true);
        f.id = formSeq++;
        f.code = 1000 + random.nextInt(9000);
        f.fundId = fundId;
        f.note = str(body, "note");
        f.remark = str(body, "remark");
        f.active = !body.has("active") || body.get("active").getAsBoolean();
        f.created = f.modified = now();
        forms.put(f.id, f);
        return json(f);
    }

    private JsonObject editForm(String me, int formId, JsonObject body) {
        Form f = forms.get(formId);
        if (f == null)
            throw new Fail(404, "no such form");
        if (!isEditor(f.fundId, me))
            throw new Fail(403, "no permission");
        if (body.has("fund_id")) {
            int fundId = id(body.get("fund_id").getAsString());
            if (!funds.containsKey(fundId) || !isEditor(fundId, me))
                throw new Fail(403, "no permission");
            long amount = body.has("amount") ? amount(body.get("amount").getAsString()) : f.amount;
            checkAmount(funds.get(fundId), amount, true);
            f.fundId = fundId;
            f.amount = amount;
            f.note = str(body, "note");
            f.remark = str(body, "remark");
        }
        if (body.has("active"))
            f.active = body.get("active").getAsBoolean();
        f.modified = now();
        return new JsonObject();
    }

    // ---- the web pages' part and the test knobs ----

    /** Pays a bill that is still requested; false when it is not (paid already, rejected or unknown). */
    boolean pay(int billId) {
        Bill b = bills.get(billId);
        if (b == null || !b.state.equals("request"))
            return false;
        long now = now();
        b.state = "pay";
        b.payTime = b.modified = b.display = now;
        b.payWage = "0";
        b.payTrace = String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L);
        b.transferEstimate = now + 24 * 60 * 60 * 1000L;
        System.out.println("stub: bill " + b.id + " of fund " + b.fundId + " paid, trace " + b.payTrace);
        return true;
    }

    /** A signed-in user with this name, as after activation: returns a new access token. */
    String signIn(String n, String name) {
        User u = user(n);
        u.name = name;
        u.modified = now();
        String access = hex(16);
        accessTokens.put(access, n);
        return access;
    }

    User user(String number) {
        User u = users.get(number);
        if (u == null) {
            u = new User();
            u.number = number;
            u.created = u.modified = now();
            users.put(number, u);
        }
        return u;
    }

    Fund fund(int fundId) {
        Fund f = funds.get(fundId);
        if (f == null)
            throw new Fail(404, "no such fund");
        return f;
    }

    // ---- helpers ----

    private void setMember(int fundId, String number, String permission) {
        user(number);
        Member m = member(fundId, number);
        long now = now();
        if (m == null) {
            m = new Member();
            m.fundId = fundId;
            m.number = number;
            m.created = now;
            members.add(m);
        }
        m.permission = permission;
        m.modified = now;
    }

    private Member member(int fundId, String number) {
        for (Member m : members)
            if (m.fundId == fundId && m.number.equals(number))
                return m;
        return null;
    }

    private String permission(int fundId, String number) {
        Member m = member(fundId, number);
        return m == null ? "none" : m.permission;
    }

    private boolean isEditor(int fundId, String number) {
        return permission(fundId, number).matches("owner|editor");
    }

    private Terminal terminal(String number, String iban) {
        for (Terminal t : terminals)
            if (t.number.equals(number) && t.iban.equals(iban))
                return t;
        return null;
    }

    /** 412 bad nid, 413 bad birthdate, 409 when a registered terminal would change. */
    private void saveTerminal(String number, String iban, String nid, String birthdate) {
        if (nid == null || !nid.matches("[0-9]{10}"))
            throw new Fail(412, "bad nid");
        if (birthdate == null || !birthdate.matches("1[34][0-9]{2}/[0-9]{1,2}/[0-9]{1,2}"))
            throw new Fail(413, "bad birthdate");
        Terminal t = terminal(number, iban);
        if (t != null && !t.terminal.isEmpty() && !(t.nid.equals(nid) && t.birthdate.equals(birthdate)))
            throw new Fail(409, "terminal is not editable");
        long now = now();
        if (t == null) {
            t = new Terminal();
            t.number = number;
            t.iban = iban;
            t.state = "created";
            t.created = now;
            terminals.add(t);
        }
        t.nid = nid;
        t.birthdate = birthdate;
        t.modified = now;
    }

    /** 400 for an IBAN that fails the mod-97 check, 404 for a valid one with no known owner. */
    String ibanOwner(String iban) {
        if (iban == null || !iban.matches("IR[0-9]{24}")
                || new BigInteger(iban.substring(4) + "1827" + iban.substring(2, 4)).mod(BigInteger.valueOf(97)).intValue() != 1)
            throw new Fail(400, "bad iban");
        String owner = ibanOwners.get(iban);
        if (owner == null)
            throw new Fail(404, "no owner found");
        return owner;
    }

    private void checkAmount(Fund f, long amount, boolean zeroAllowed) {
        if (amount == 0 && zeroAllowed)
            return;
        if (amount < limitMin)
            throw new Fail(411, "amount below " + limitMin);
        long max = f.type.equals("generic") ? limitGenericMax : limitMax;
        if (amount > max)
            throw new Fail(412, "amount above " + max);
    }

    private static long amount(String digits) {
        if (digits == null || !digits.matches("[0-9]{1,18}"))
            throw new Fail(400, "bad amount");
        return Long.parseLong(digits);
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad id: " + s);
        }
    }

    long now() {
        lastNow = Math.max(lastNow, System.currentTimeMillis());
        return lastNow;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private String code() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++)
            s.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        return s.toString();
    }

    static String time(long ms) {
        return ms == 0 ? null : TIME.format(Instant.ofEpochMilli(ms));
    }

    @SuppressWarnings("deprecation")
    private static JsonElement parse(String body) {
        try {
            return body == null || body.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body);
        } catch (RuntimeException e) {
            throw new Fail(400, "bad JSON");
        }
    }

    private static JsonObject object(JsonElement e) {
        if (!e.isJsonObject())
            throw new Fail(400, "JSON object expected");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add(k, (JsonElement) v);
            else if (v instanceof Number)
                o.addProperty(k, (Number) v);
            else if (v instanceof Boolean)
                o.addProperty(k, (Boolean) v);
            else if (v != null)
                o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonObject json(Member m) {
        return obj("fund_id", m.fundId, "number", m.number, "permission", m.permission, "created", time(m.created),
                "modified", time(m.modified));
    }

    private static JsonObject json(Fund f) {
        return obj("fund_id", f.id, "name", f.name, "subtitle", f.subtitle, "type", f.type, "iban", f.iban,
                "account_owner", f.owner, "created", time(f.created), "modified", time(f.modified));
    }

    private static JsonObject json(Bill b) {
        return obj("bill_id", b.id, "fund_id", b.fundId, "code", b.code, "amount", Long.toString(b.amount), "note", b.note,
                "payer_number", b.payerNumber, "payer_name", b.payerName, "requester", b.requester,
                "request_time", time(b.requestTime), "state", b.state, "rejecter", b.rejecter,
                "reject_time", time(b.rejectTime), "pay_time", time(b.payTime), "pay_wage", b.payWage,
                "pay_trace", b.payTrace, "transfer_estimate", time(b.transferEstimate), "transfer_trace", b.transferTrace,
                "fund_name", b.fundName, "account_owner", b.owner, "iban", b.iban, "created", time(b.created),
                "modified", time(b.modified), "display", time(b.display));
    }

    private JsonObject json(Form f) {
        return obj("form_id", f.id, "code", f.code, "fund_id", f.fundId, "amount", Long.toString(f.amount), "note", f.note,
                "remark", f.remark, "active", f.active, "url", urlPrefix + "/" + f.id + "-" + f.code,
                "created", time(f.created), "modified", time(f.modified));
    }

    private static JsonObject json(Terminal t) {
        return obj("number", t.number, "iban", t.iban, "nid", t.nid, "birthdate", t.birthdate, "terminal", t.terminal,
                "state", t.state, "created", time(t.created), "modified", time(t.modified));
    }
}
