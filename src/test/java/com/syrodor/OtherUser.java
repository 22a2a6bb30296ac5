package com.syrodor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Another user of the stand-in server, acting through its API as that user's own app would. */
public class OtherUser {

    private final StubServer server;
    private final String number;
    private final String token;

    public OtherUser(StubServer server, String number, String name) {
        this.server = server;
        this.number = number;
        this.token = server.signIn(number, name);
    }

    /** Opens an account (IR130170000000110204512001, owner looked up by the server); returns its fund id. */
    public int openFund() throws Exception {
        return call("POST", "/funds", "{\"iban\":\"IR130170000000110204512001\",\"nid\":\"0499370899\","
                + "\"birthdate\":\"1360/07/03\"}").getAsJsonObject().get("fund_id").getAsInt();
    }

    /** Gives a number a role ("owner", "editor", "viewer", or "none" to remove it) in one of this user's funds. */
    public void setMember(int fundId, String member, String permission) throws Exception {
        call("PUT", "/funds/" + fundId + "/members/" + member, "{\"permission\":\"" + permission + "\"}");
    }

    /** Opens an account and issues one bill to the payer; returns the bill as the server answered it. */
    public JsonObject issueBill(String payerNumber, long amount, String note) throws Exception {
        String bill = "[{\"payer_number\":\"" + payerNumber + "\",\"payer_name\":\"Payer\",\"amount\":\"" + amount
                + "\",\"note\":\"" + note + "\",\"silent\":false}]";
        JsonArray bills = call("POST", "/funds/" + openFund() + "/bills", bill).getAsJsonArray();
        return bills.get(0).getAsJsonObject();
    }

    /** The data of the push the server sends about a bill of this user's: the bill's fields and its fund as JSON. */
    public Map<String, String> billPush(int billId) throws Exception {
        JsonObject diff = call("GET", "/diff?since=", null).getAsJsonObject();
        Map<String, String> data = new HashMap<>();
        for (JsonElement b : diff.getAsJsonArray("bills"))
            if (b.getAsJsonObject().get("bill_id").getAsInt() == billId)
                for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet())
                    if (!e.getValue().isJsonNull())
                        data.put(e.getKey(), e.getValue().getAsString());
        for (JsonElement f : diff.getAsJsonArray("funds"))
            if (f.getAsJsonObject().get("fund_id").getAsString().equals(data.get("fund_id")))
                data.put("fund", f.toString());
        return data;
    }

    /** A request to the API as this user: the path after /v2/<number>. */
    public JsonElement call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v2/" + number + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("access-token", token);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200)
            throw new AssertionError(method + " " + path + " -> " + c.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
    }
}
