/*
 * Stand-in for the stand board on the MDB port: the board with the customer display, the keypad
 * and the MDB coin changer, bill validator and card reader. It answers the StandBase frames that
 * Stand5inchDriveCmdBase builds, each reply carrying the request's type | 0x80, its id and sn, a
 * status byte (0 done, 1 refused) and a JSON body:
 * - 00 status query, data one ck byte: versions (ck 10, 200), device status (ck 9, 200), the coins
 *   and bills inserted and the keys pressed since the last report (ck 0, 1 / 0, 2, and 200), and
 *   the card reader's progress (ck 0, 9, 200);
 * - 02 payout {ORDER, CMDSON 1, AMOUNT}: pays what its change allows; {ORDER, CMDSON 0} reports it;
 * - 03 / 04 parameter query (group or parameter names) / set (parameter values);
 * - 05 action {OPT, OPTTYPE}: OPT 4 is the card reader (0 request, 3 cancel, 1/2 card and 4/5 cash
 *   sale results), other OPT values are the outputs it was given;
 * - 0A display: keeps what the JSON puts on screen;
 * - 10 upgrade frame (index, total, 256 bytes): acknowledges the index it takes, or asks again for
 *   the one it expects.
 * What it holds (versions, devices, change, outputs) is set by whoever starts it; coins, bills, key
 * presses and cards come from the test.
 */
package com.ys.springboard.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StandBoard extends StandFrameBoard {

    private static final int STATUS_OK = 0;
    private static final int STATUS_REFUSED = 1;
    private static final int OPT_CARD = 4;
    private static final int CARD_CHARGING = 1;
    private static final int CARD_CHARGED = 3;
    private static final int CARD_FAILED = 4;

    // Parameter groups a query may name, and the parameters each holds.
    private static final Map<String, String[]> PARAM_GROUPS = Map.of(
            "CHTP", new String[]{"TMODE", "TARGET", "FROST", "TWORK"},
            "CHLEDP", new String[]{"LEDL", "LPOWER"},
            "CHGLP", new String[]{"GLHL", "GPOWER"},
            "CHMDBP", new String[]{"COIN", "BILL", "CASHLESS", "ALIMIT"},
            "CHSLP", new String[]{"ARRAY", "SHAKE", "DRIVE", "COMB"});

    private final String m_HardVersion;
    private final String m_SoftVersion;
    private final boolean m_bCoin;
    private final boolean m_bBill;
    private final boolean m_bCashless;
    private final Set<Integer> m_Outputs = new TreeSet<>();
    private final JsonObject m_Params = new JsonObject();
    private final JsonObject m_Screen = new JsonObject();
    private BigDecimal m_Change;

    private BigDecimal m_CoinCredit = BigDecimal.ZERO;
    private BigDecimal m_BillCredit = BigDecimal.ZERO;
    private final List<Integer> m_Keys = new ArrayList<>();
    // Payouts by order: {asked, paid}.
    private final Map<String, BigDecimal[]> m_Payouts = new HashMap<>();

    // Card session: the amount asked for, or null; the CARD values still to report.
    private BigDecimal m_CardAmount = null;
    private final List<Integer> m_CardReports = new ArrayList<>();

    private int m_iUpgradeNext = 1;

    /**
     * @param hardVersion "version|type in hex", as the board reports HVER
     * @param change      money in the changer for payouts
     * @param outputs     the action numbers (OPT) it can carry out
     */
    public StandBoard(String boardEnd, String hardVersion, String softVersion, boolean coin, boolean bill, boolean cashless,
                      String change, int... outputs) throws IOException {
        super(boardEnd);
        m_HardVersion = hardVersion;
        m_SoftVersion = softVersion;
        m_bCoin = coin;
        m_bBill = bill;
        m_bCashless = cashless;
        m_Change = new BigDecimal(change);
        for (int output : outputs) {
            m_Outputs.add(output);
        }
        for (String[] names : PARAM_GROUPS.values()) {
            for (String name : names) {
                m_Params.addProperty(name, 0);
            }
        }
        m_Params.addProperty("COIN", "{\"ENABLE\":1,\"CHANGE\":1}");
        m_Params.addProperty("BILL", "{\"ENABLE\":1,\"CHANGE\":0,\"ECROW\":1,\"CHTYPE\":0}");
        m_Params.addProperty("CASHLESS", "{\"ENABLE\":1}");
    }

    public synchronized void insertCoin(String value) {
        m_CoinCredit = m_CoinCredit.add(new BigDecimal(value));
    }

    public synchronized void insertBill(String value) {
        m_BillCredit = m_BillCredit.add(new BigDecimal(value));
    }

    public synchronized void pressKeys(int... keys) {
        for (int key : keys) {
            m_Keys.add(key);
        }
    }

    /** A card held to the reader: charged when it holds the amount asked for, else refused. */
    public synchronized void presentCard(String funds) {
        if (null == m_CardAmount) {
            return;
        }
        m_CardReports.add(CARD_CHARGING);
        m_CardReports.add((new BigDecimal(funds).compareTo(m_CardAmount) >= 0) ? CARD_CHARGED : CARD_FAILED);
        m_CardAmount = null;
    }

    /** What the display shows now: the fields of every display frame taken, the latest winning. */
    public synchronized JsonObject getScreen() {
        return m_Screen.deepCopy();
    }

    @Override
    protected synchronized void onFrame(int cmd, int id, int sn, byte[] data) {
        JsonObject body = new JsonObject();
        int status;
        switch (cmd) {
            case 0x00:
                status = query((data.length > 0) ? (data[0] & 0xFF) : 0, body);
                break;
            case 0x02:
                status = payout(parse(data, StandardCharsets.UTF_8), body);
                break;
            case 0x03:
                status = queryParams(parse(data, StandardCharsets.UTF_8), body);
                break;
            case 0x04:
                status = setParams(parse(data, StandardCharsets.UTF_8));
                break;
            case 0x05:
                status = action(parse(data, StandardCharsets.UTF_8), body);
                break;
            case 0x0A:
                status = display(parse(data, Charset.forName("GB2312")));
                break;
            case 0x10:
                upgrade(cmd, id, sn, data);
                return;
            default:
                status = STATUS_REFUSED;
                break;
        }
        byte[] json = (body.size() > 0) ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        byte[] reply = new byte[1 + json.length];
        reply[0] = (byte) status;
        System.arraycopy(json, 0, reply, 1, json.length);
        reply(cmd | 0x80, id, sn, reply);
    }

    private static JsonObject parse(byte[] data, Charset charset) {
        try {
            return JsonParser.parseString(new String(data, charset)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int query(int ck, JsonObject body) {
        boolean all = (200 == ck);
        if (all || (10 == ck)) {
            body.addProperty("HVER", m_HardVersion);
            body.addProperty("SVER", m_SoftVersion);
        }
        if (all || (9 == ck)) {
            body.add("COIN", device(m_bCoin));
            body.add("BILL", device(m_bBill));
            body.add("CASHLESS", device(m_bCashless));
        }
        if ((all || (0 == ck) || (1 == ck)) && (m_CoinCredit.signum() > 0)) {
            body.addProperty("C", m_CoinCredit.toPlainString());
            m_CoinCredit = BigDecimal.ZERO;
        }
        if ((all || (0 == ck) || (1 == ck)) && (m_BillCredit.signum() > 0)) {
            body.addProperty("B", m_BillCredit.toPlainString());
            m_BillCredit = BigDecimal.ZERO;
        }
        if ((all || (0 == ck) || (2 == ck)) && !m_Keys.isEmpty()) {
            StringBuilder keys = new StringBuilder();
            for (int key : m_Keys) {
                keys.append((keys.length() > 0) ? "|" : "").append(key);
            }
            body.addProperty("KEY", keys.toString());
            m_Keys.clear();
        }
        if ((all || (0 == ck) || (9 == ck)) && !m_CardReports.isEmpty()) {
            body.addProperty("CARD", m_CardReports.remove(0));
        }
        return STATUS_OK;
    }

    private static JsonArray device(boolean present) {
        JsonObject device = new JsonObject();
        device.addProperty("STA", present ? 0 : 0xFF);
        JsonArray devices = new JsonArray();
        devices.add(device);
        return devices;
    }

    private int payout(JsonObject request, JsonObject body) {
        if ((null == request) || !request.has("ORDER") || !request.has("CMDSON")) {
            return STATUS_REFUSED;
        }
        String order = request.get("ORDER").getAsString();
        body.addProperty("ORDER", order);
        body.addProperty("CMDSON", request.get("CMDSON").getAsInt());
        if (1 == request.get("CMDSON").getAsInt()) {
            if (!m_bCoin || !request.has("AMOUNT")) {
                return STATUS_REFUSED;
            }
            BigDecimal asked = new BigDecimal(request.get("AMOUNT").getAsString());
            BigDecimal paid = asked.min(m_Change);
            m_Change = m_Change.subtract(paid);
            m_Payouts.put(order, new BigDecimal[]{asked, paid});
            return STATUS_OK;
        }
        BigDecimal[] payout = m_Payouts.get(order);
        if (null == payout) {
            return STATUS_REFUSED;
        }
        body.addProperty("CHAMT", payout[0].toPlainString());
        body.addProperty("CHCOIN", payout[1].toPlainString());
        body.addProperty("REMAIN", payout[0].subtract(payout[1]).toPlainString());
        return STATUS_OK;
    }

    private int queryParams(JsonObject request, JsonObject body) {
        if (null == request) {
            return STATUS_REFUSED;
        }
        for (String name : request.keySet()) {
            String[] group = PARAM_GROUPS.get(name);
            for (String param : (null != group) ? group : new String[]{name}) {
                if (!m_Params.has(param)) {
                    return STATUS_REFUSED;
                }
                body.add(param, m_Params.get(param));
            }
        }
        return STATUS_OK;
    }

    private int setParams(JsonObject request) {
        if ((null == request) || !m_Params.keySet().containsAll(request.keySet())) {
            return STATUS_REFUSED;
        }
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            m_Params.add(entry.getKey(), entry.getValue());
        }
        return STATUS_OK;
    }

    private int action(JsonObject request, JsonObject body) {
        if ((null == request) || !request.has("OPT") || !request.has("OPTTYPE")) {
            return STATUS_REFUSED;
        }
        int opt = request.get("OPT").getAsInt();
        body.addProperty("OPT", opt);
        int optSta;
        if (OPT_CARD == opt) {
            optSta = card(request.get("OPTTYPE").getAsInt(), request);
        } else {
            optSta = m_Outputs.contains(opt) ? 0 : 1;
        }
        body.addProperty("OPTSTA", optSta);
        return (0 == optSta) ? STATUS_OK : STATUS_REFUSED;
    }

    // OPTSTA: 0 done, 1 reader absent, disabled or nothing to do, 2 a session already running.
    private int card(int optType, JsonObject request) {
        switch (optType) {
            case 0: {
                boolean enabled = JsonParser.parseString(m_Params.get("CASHLESS").getAsString())
                        .getAsJsonObject().get("ENABLE").getAsInt() == 1;
                if (!m_bCashless || !enabled || !request.has("AMOUNT")) {
                    return 1;
                }
                if (null != m_CardAmount) {
                    return 2;
                }
                m_CardAmount = new BigDecimal(request.get("AMOUNT").getAsString());
                m_CardReports.clear();
                return 0;
            }
            case 3:
                if (null == m_CardAmount) {
                    return 1;
                }
                m_CardAmount = null;
                return 0;
            case 1:
            case 2:
            case 4:
            case 5:
                return (request.has("SLNUM") && request.has("AMOUNT")) ? 0 : 1;
            default:
                return 1;
        }
    }

    private int display(JsonObject request) {
        if ((null == request) || (request.has("PAGE") && ((request.get("PAGE").getAsInt() < 1) || (request.get("PAGE").getAsInt() > 5)))) {
            return STATUS_REFUSED;
        }
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            m_Screen.add(entry.getKey(), entry.getValue());
        }
        return STATUS_OK;
    }

    private void upgrade(int cmd, int id, int sn, byte[] data) {
        int index = -1;
        int total = -1;
        if (data.length == 260) {
            index = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            total = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        }
        int status = STATUS_REFUSED;
        if ((1 == index) || (index == m_iUpgradeNext)) {
            m_iUpgradeNext = (index == total) ? 1 : index + 1;
            status = STATUS_OK;
        } else {
            index = m_iUpgradeNext;
        }
        reply(cmd | 0x80, id, sn, new byte[]{(byte) status, (byte) (index >> 8), (byte) index});
    }
}
