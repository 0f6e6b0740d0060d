// Stand-in server (see TurnoverServer): the endpoints of network/http/ApiService.kt and the message inboxes of the
// WebSocket, over in-memory state (accounts, devices and tokens, friends, invites, circles and classes, interests,
// moments, visions, schools, backups). One lock (this object) guards all of it.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Api {
    static final Gson GSON = new Gson();

    static class Fail extends RuntimeException {
        final int status;
        final JsonElement data;
        Fail(int status, String msg, JsonElement data) { super(msg); this.status = status; this.data = data; }
    }

    private final TurnoverServer srv;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, String> sms = new HashMap<>(), verified = new HashMap<>(), tokens = new HashMap<>(), devices = new HashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>(), pushTokens = new HashMap<>(), backups = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> friends = new HashMap<>();
    private final Map<String, JsonObject> invites = new LinkedHashMap<>(), circles = new LinkedHashMap<>(), interests = new LinkedHashMap<>();
    private final Map<String, JsonObject> moments = new LinkedHashMap<>(), visions = new LinkedHashMap<>();
    private final List<JsonObject> schools = new ArrayList<>(), reviews = new ArrayList<>(), feedback = new ArrayList<>(), complaints = new ArrayList<>();
    private final Map<String, List<String>> middleSchools = new HashMap<>(), departments = new HashMap<>();
    private final Map<String, LinkedHashMap<String, String>> inbox = new HashMap<>();
    private final Map<String, Set<String>> delivered = new HashMap<>();
    private final Map<String, Boolean> online = new HashMap<>();

    Api(TurnoverServer srv) {
        this.srv = srv;
        String[][] seed = {{"10001", "北京大学", "北京市", "北京市"}, {"10003", "清华大学", "北京市", "北京市"},
                {"10246", "复旦大学", "上海市", "上海市"}, {"10247", "同济大学", "上海市", "上海市"},
                {"10611", "重庆大学", "重庆市", "重庆市"}, {"10635", "西南大学", "重庆市", "重庆市"},
                {"10335", "浙江大学", "浙江省", "杭州市"}, {"10558", "中山大学", "广东省", "广州市"}};
        for (String[] s : seed) {
            JsonObject o = new JsonObject();
            o.addProperty("code", s[0]);
            o.addProperty("name", s[1]);
            o.addProperty("province", s[2]);
            o.addProperty("city", s[3]);
            schools.add(o);
        }
    }

    // wall-clock time read through java.time, so a host that fakes System.currentTimeMillis (Robolectric) does not move it
    static long clock() { return Instant.now().toEpochMilli(); }

    String oid() {
        return String.format("%08x%016x", clock() / 1000, rnd.nextLong() & 0xffffffffffffffL);
    }

    synchronized String smsCode(String phone) { return sms.get(phone); }

    synchronized String who(String token) {
        String me = token == null ? null : tokens.get(token);
        return me == null ? "-" : me;
    }

    // ---- HTTP ----

    synchronized JsonElement handle(String m, String p, Map<String, String> q, JsonObject b, String token) {
        String me = token == null ? null : tokens.get(token);
        long now = clock();
        switch (m + " " + p) {
            case "POST /sms/login": {
                String phone = req(b, "phoneNumber");
                String code = String.format("%06d", rnd.nextInt(1000000));
                sms.put(phone, code);
                // The code goes to standard output instead of a text message to the phone, which
                // is what an SMS login sends.
                System.out.println("SMS code for " + phone + ": " + code);
                return null;
            }
            case "POST /login": {
                String phone = req(b, "user"), code = s(b, "code");
                if (code == null || !code.equals(sms.get(phone))) throw new Fail(1001, "验证码错误", null);
                sms.remove(phone);
                String device = b.has("deviceInfo") ? s(b.getAsJsonObject("deviceInfo"), "device") : null;
                if (device == null || device.isEmpty()) device = UUID.randomUUID().toString();
                if (!accounts.containsKey(phone)) {
                    verified.put(phone, device);
                    JsonObject r = new JsonObject();
                    r.addProperty("phone", phone);
                    r.addProperty("deviceId", device);
                    return r;
                }
                return loginResult(phone, device);
            }
            case "POST /account/new": {
                String phone = req(b, "user");
                if (!verified.containsKey(phone)) throw new Fail(1100, "phone not verified by an SMS code", null);
                if (accounts.containsKey(phone)) throw new Fail(1002, "账号已存在", null);
                String device = b.has("deviceInfo") ? s(b.getAsJsonObject("deviceInfo"), "device") : null;
                if (device == null || device.isEmpty()) device = verified.get(phone);
                verified.remove(phone);
                JsonObject a = new JsonObject();
                a.addProperty("user", phone);
                JsonObject info = b.has("info") ? b.getAsJsonObject("info") : new JsonObject();
                info.addProperty("id", phone);
                a.add("info", info);
                a.addProperty("createdTime", now);
                a.addProperty("searchMe", true);
                a.addProperty("type", 0);
                a.addProperty("status", 1);
                accounts.put(phone, a);
                return loginResult(phone, device);
            }
            case "GET /management/file-upload/load-balancer/get-upload":
                return new JsonPrimitive(srv.self());
            case "GET /tcp-cluster/load-balancing": {
                JsonObject r = new JsonObject();
                r.addProperty("domain", "localhost");
                r.addProperty("port", String.valueOf(srv.getWsPort()));
                return r;
            }
            case "GET /school-list": {
                String prov = q.getOrDefault("province", "");
                JsonArray r = new JsonArray();
                for (JsonObject s : schools) if (s(s, "province").startsWith(prov)) r.add(s);
                return r;
            }
            case "GET /group-chat/search-by-name": {
                String key = q.getOrDefault("fuzzName", ""), code = q.get("collegeCode"), grade = q.get("grade"), faculty = q.get("faculty");
                JsonArray r = new JsonArray();
                for (JsonObject c : circles.values()) {
                    JsonObject about = c.has("about") ? c.getAsJsonObject("about") : null;
                    if (about == null || i(c, "status") == -1 || i(c, "type") == 2 || !s(c, "name").contains(key)) continue;
                    if (code != null && !code.equals(s(about, "schoolCode"))) continue;
                    if (grade != null && !grade.isEmpty() && !grade.equals(s(about, "grade"))) continue;
                    if (faculty != null && !faculty.isEmpty() && !faculty.equals(s(about, "faculty"))) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("_id", s(c, "_id"));
                    o.addProperty("name", s(c, "name"));
                    o.addProperty("size", c.getAsJsonArray("members").size());
                    r.add(o);
                }
                return r;
            }
            case "POST /account/": {
                JsonArray r = new JsonArray();
                int filter = i(b, "filter");
                for (String phone : strings(b, "queryList")) {
                    JsonObject a = accounts.get(phone);
                    if (a == null) continue;
                    if (filter == 1 && !a.get("searchMe").getAsBoolean() && !phone.equals(me) && !isFriend(me, phone)) continue;
                    r.add(friendModel(me, phone));
                }
                return r;
            }
            case "POST /account/get-self":
                return accounts.get(need(me)).deepCopy();
            case "PUT /account/update-info": {
                JsonObject info = b.getAsJsonObject("info");
                if (info == null) throw new Fail(1000, "info missing", null);
                info.addProperty("id", need(me));
                accounts.get(me).add("info", info);
                return null;
            }
            case "PUT /account/search-me":
                accounts.get(need(me)).addProperty("searchMe", i(b, "searchMe") != 0);
                return null;
            case "GET /invite/merge-query": {
                String acc = q.getOrDefault("acceptor", me == null ? "" : me);
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject inv : invites.values()) {
                    int type = i(inv, "type");
                    if (type == 0 ? acc.equals(s(inv, "acceptor"))
                            : !acc.equals(s(inv, "originator")) && circles.containsKey(s(inv, "targetId")) && canManage(circles.get(s(inv, "targetId")), acc))
                        r.add(inv);
                }
                return page(r, q);
            }
            case "POST /friend/query/all-friend": {
                JsonArray r = new JsonArray();
                Map<String, JsonObject> mine = friends.get(need(me));
                if (mine != null) for (JsonObject f : mine.values()) r.add(f.deepCopy());
                return r;
            }
            case "POST /friend/bind": {
                String other = account(req(b, "originator"));
                befriend(other, need(me), now);
                for (JsonObject inv : invites.values())
                    if (i(inv, "type") == 0 && i(inv, "status") == 0 && other.equals(s(inv, "originator")) && me.equals(s(inv, "acceptor")))
                        inv.addProperty("status", 2);
                return null;
            }
            case "POST /friend/invite": {
                String to = account(req(b, "acceptor"));
                need(me);
                JsonObject inv = null;
                for (JsonObject o : invites.values())
                    if (i(o, "type") == 0 && i(o, "status") == 0 && me.equals(s(o, "originator")) && to.equals(s(o, "acceptor"))) inv = o;
                if (inv == null) inv = invite(0, me, to, null, !isFriend(me, to));
                invites.remove(s(inv, "_id"));
                inv.addProperty("content", b.has("content") ? s(b, "content") : "");
                inv.addProperty("createdTime", now);
                invites.put(s(inv, "_id"), inv);
                return created(s(inv, "_id"), now);
            }
            case "POST /friend/invite/resolve": {
                JsonObject inv = invites.get(req(b, "inviteId"));
                if (inv == null || i(inv, "type") != 0 || !s(inv, "acceptor").equals(need(me))) throw new Fail(1000, "invite not found", null);
                int action = i(b, "action");
                inv.addProperty("status", action == 2 ? 2 : 1);
                if (action == 2) {
                    befriend(s(inv, "originator"), me, now);
                    JsonObject x = b.getAsJsonObject("extra"), mine = rel(me, s(inv, "originator"));
                    if (x != null) for (String k : new String[]{"hideHisVision", "hideMyVision"}) if (x.has(k)) mine.add(k, x.get(k));
                }
                return null;
            }
            case "POST /friend/set-friend-remark": {
                JsonObject r = rel(need(me), req(b, "friend"));
                if (r == null) throw new Fail(1063, "not a friend", null);
                r.addProperty("remark", s(b, "remark") == null ? "" : s(b, "remark"));
                return null;
            }
            case "DELETE /friend": {
                String f = req(b, "friend");
                if (friends.containsKey(need(me))) friends.get(me).remove(f);
                if (friends.containsKey(f)) friends.get(f).remove(me);
                return null;
            }
            case "PUT /friend/hide-my-vision":
                for (String f : strings(b, "friendList")) {
                    JsonObject r = rel(need(me), f);
                    if (r != null) r.addProperty("hideMyVision", b.has("hideMyVision") && b.get("hideMyVision").getAsBoolean());
                }
                return null;
            case "POST /friend/vision-invite": {
                String target = account(req(b, "target"));
                if (!isFriend(need(me), target)) befriend(target, me, now);
                JsonArray vis = info(target).has("visiable") ? info(target).getAsJsonArray("visiable") : new JsonArray();
                if (!vis.contains(new JsonPrimitive(me))) vis.add(me);
                info(target).add("visiable", vis);
                return null;
            }
            case "GET /moment/query": {
                String user = q.get("user") == null || q.get("user").isEmpty() ? null : q.get("user");
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject o : moments.values()) if (user == null || user.equals(s(o, "user"))) r.add(o);
                JsonArray list = out(page(r, q));
                JsonObject res = new JsonObject();
                res.add("momentList", list);
                res.add("accountList", authors(me, list));
                return res;
            }
            case "GET /moment/moment": {
                JsonObject o = moments.get(q.get("id"));
                if (o == null) throw new Fail(1031, "moment not found", null);
                JsonObject res = new JsonObject();
                JsonArray one = new JsonArray();
                one.add(out(o));
                res.add("moment", one.get(0));
                res.add("accountList", authors(me, one));
                return res;
            }
            case "POST /moment/photowall": {
                int sex = b.has("sex") ? i(b, "sex") : -1, friend = b.has("friend") ? i(b, "friend") : -1;
                Set<String> codes = new HashSet<>(strings(b, "schoolCodeList"));
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject o : moments.values()) {
                    String u = s(o, "user");
                    JsonObject inf = accounts.containsKey(u) ? info(u) : new JsonObject();
                    if (!o.has("contents") || o.getAsJsonArray("contents").size() == 0) continue;
                    if (sex != -1 && (!inf.has("gender") || inf.get("gender").getAsInt() != sex)) continue;
                    if (friend != -1 && (friend == 0) != isFriend(me, u)) continue;
                    if (!codes.isEmpty() && !studiesAt(inf, codes)) continue;
                    r.add(o);
                }
                JsonObject res = new JsonObject(), pos = new JsonObject();
                JsonArray list = out(page(r, b));
                res.add("momentList", list);
                pos.add("value", new JsonArray());
                res.add("recommendPositionInfo", pos);
                res.add("recommendList", new JsonArray());
                return res;
            }
            case "POST /moment/new": return publish(moments, need(me), b, now);
            case "POST /vision/new": return publish(visions, need(me), b, now);
            case "DELETE /moment/del-by-id": return unpublish(moments, 1031, need(me), req(b, "id"));
            case "DELETE /vision/del-by-id": return unpublish(visions, 1032, need(me), req(b, "id"));
            case "POST /moment/comment": return comment(post(moments, 1031, req(b, "momentId")), need(me), b, now);
            case "POST /vision/comment": return comment(post(visions, 1032, req(b, "visionId")), need(me), b, now);
            case "DELETE /moment/comment": return uncomment(post(moments, 1031, req(b, "momentId")), need(me), req(b, "commentId"));
            case "DELETE /vision/comment": return uncomment(post(visions, 1032, req(b, "visionId")), need(me), req(b, "commentId"));
            case "POST /moment/like": return like(post(moments, 1031, req(b, "momentId")), need(me), i(b, "mode"), now);
            case "POST /vision/like": return like(post(visions, 1032, req(b, "visionId")), need(me), i(b, "mode"), now);
            case "GET /vision/query": {
                String user = q.get("user") == null || q.get("user").isEmpty() ? null : q.get("user");
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject o : visions.values())
                    if ((user == null || user.equals(s(o, "user"))) && (me == null || canSeeVisions(me, s(o, "user")))) r.add(o);
                return out(page(r, q));
            }
            case "GET /vision/vision": {
                JsonObject o = visions.get(q.get("id"));
                if (o == null) throw new Fail(1032, "vision not found", null);
                return out(o);
            }
            case "POST /hole/get-self-all-group-chat": return groupsOf(interests, need(me));
            case "POST /group-chat/get-self-all-group-chat": return groupsOf(circles, need(me));
            case "GET /hole/search-by-fuzz-name": {
                JsonArray r = new JsonArray();
                for (JsonObject o : interests.values()) if (i(o, "status") == 1 && s(o, "name").contains(q.getOrDefault("fuzzName", ""))) r.add(o);
                return r;
            }
            case "GET /hole/exists-full-name": {
                boolean found = false;
                for (JsonObject o : interests.values()) found |= s(o, "name").equals(q.get("fullName")) && i(o, "status") == 1;
                JsonObject r = new JsonObject();
                r.addProperty("result", found);
                return r;
            }
            case "POST /hole/create-group-chat": {
                JsonObject o = group(b, need(me), now);
                for (JsonObject x : interests.values())
                    if (s(x, "name").equals(s(o, "name")) && i(x, "status") == 1) throw new Fail(1000, "名称已存在", null);
                for (String k : new String[]{"membersInfo", "banned", "blocked"}) if (!o.has(k)) o.add(k, new JsonObject());
                List<String> all = strings(o, "members");
                all.add(0, me);
                addMembers(o, all, now);
                interests.put(s(o, "_id"), o);
                return created(s(o, "_id"), now);
            }
            case "PUT /hole/member-info": {
                JsonObject o = interest(req(b, "id"));
                if (!inGroup(o, need(me))) throw new Fail(1000, "not a member", null);
                JsonObject info = b.has("info") ? b.getAsJsonObject("info") : new JsonObject();
                if (s(info, "updateTime") == null || s(info, "updateTime").isEmpty()) info.addProperty("updateTime", String.valueOf(now));
                o.getAsJsonObject("membersInfo").add(me, info);
                touch(o, now);
                return o;
            }
            case "PUT /hole/banned": {
                JsonObject o = interest(req(b, "id"));
                if (!s(o, "creator").equals(need(me))) throw new Fail(1000, "only the creator may ban", null);
                o.add("banned", b.has("banned") ? b.getAsJsonObject("banned") : new JsonObject());
                touch(o, now);
                return o;
            }
            case "POST /hole/join": {
                JsonObject o = interest(req(b, "groupChatId"));
                need(me);
                List<String> add = new ArrayList<>();
                for (String u : strings(b, "members")) {
                    JsonElement until = o.getAsJsonObject("blocked").get(u);
                    if (until == null || (until.getAsLong() != -1 && until.getAsLong() < now)) add.add(u);
                }
                addMembers(o, add, now);
                return null;
            }
            case "POST /hole/blocked": {
                JsonObject o = interest(req(b, "groupChatId"));
                if (!s(o, "creator").equals(need(me))) throw new Fail(1000, "only the creator may block", null);
                for (String u : strings(b, "users")) o.getAsJsonObject("blocked").addProperty(u, -1L);
                removeMembers(o, strings(b, "users"), now);
                return o;
            }
            case "POST /hole/quit": {
                JsonObject o = interest(req(b, "groupChatId"));
                quit(o, need(me), strings(b, "users"), now);
                return null;
            }
            case "POST /hole/recommend": {
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject o : interests.values()) if (i(o, "status") == 1 && !inGroup(o, need(me))) r.add(o);
                r.sort(Comparator.comparingInt((JsonObject o) -> -o.getAsJsonArray("members").size()));
                return arr(r.subList(0, Math.min(20, r.size())));
            }
            case "POST /group-chat/create-group-chat": {
                JsonObject o = group(b, need(me), now);
                o.remove("about");
                for (String k : new String[]{"joinType", "type", "anonymous"}) if (!o.has(k)) o.addProperty(k, 0);
                if (o.getAsJsonArray("members").size() + 1 > 1000) throw new Fail(1033, "too many members", null);
                circles.put(s(o, "_id"), o);
                return created(s(o, "_id"), now);
            }
            case "POST /class/new": {
                need(me);
                JsonObject c = new JsonObject();
                c.addProperty("_id", oid());
                c.addProperty("name", req(b, "name"));
                c.addProperty("avatar", s(b, "avatar") == null ? "" : s(b, "avatar"));
                c.addProperty("creator", me);
                c.add("members", new JsonArray());
                c.add("managers", new JsonArray());
                c.addProperty("createdTime", now);
                c.addProperty("updateTime", now);
                c.addProperty("joinType", 0);
                c.addProperty("status", 1);
                c.addProperty("type", 1);
                c.addProperty("anonymous", 0);
                JsonObject about = b.has("about") ? b.getAsJsonObject("about") : new JsonObject();
                about.addProperty("classId", s(c, "_id"));
                about.addProperty("className", s(c, "name"));
                c.add("about", about);
                circles.put(s(c, "_id"), c);
                addStudent(me, c);
                return c;
            }
            case "POST /group-chat/join": case "POST /class/join": {
                JsonObject c = circle(req(b, "groupChatId"));
                if (!inGroup(c, need(me))) throw new Fail(1000, "not a member", null);
                addMembers(c, strings(b, "members"), now);
                return null;
            }
            case "POST /group-chat/quit": case "POST /class/quit": {
                JsonObject c = circle(req(b, "groupChatId"));
                quit(c, need(me), strings(b, "users"), now);
                return null;
            }
            case "POST /group-chat/invite": case "POST /class/apply": {
                JsonObject c = circle(req(b, "groupChatId"));
                boolean cls = p.startsWith("/class"), stranger = !b.has("isStranger") || b.get("isStranger").getAsBoolean();
                if (inGroup(c, need(me))) return c;
                if (i(c, "joinType") == 1 || (!cls && !stranger)) {
                    addMembers(c, listOf(me), now);
                    return c;
                }
                JsonObject inv = null;
                for (JsonObject o : invites.values())
                    if (i(o, "status") == 0 && me.equals(s(o, "originator")) && s(c, "_id").equals(s(o, "targetId"))) inv = o;
                if (inv == null) inv = invite(cls ? 2 : 1, me, s(c, "creator"), s(c, "_id"), stranger);
                invites.remove(s(inv, "_id"));
                inv.addProperty("content", s(b, "content") == null ? "" : s(b, "content"));
                inv.addProperty("createdTime", now);
                invites.put(s(inv, "_id"), inv);
                if (cls) addStudent(me, c);
                throw new Fail(1104, "这个群组开启了审核", c.deepCopy());
            }
            case "POST /group-chat/invite/resolve": case "POST /class/apply/resolve": {
                JsonObject inv = invites.get(req(b, "inviteId"));
                if (inv == null || i(inv, "type") == 0) throw new Fail(1000, "invite not found", null);
                JsonObject c = circle(s(inv, "targetId"));
                if (!canManage(c, need(me))) throw new Fail(1000, "not a manager", null);
                int action = i(b, "action");
                if (action == 2) addMembers(c, listOf(s(inv, "originator")), now);
                inv.addProperty("status", action == 2 ? 2 : 1);
                JsonObject r = new JsonObject(), x = new JsonObject();
                r.add("groupChatInfo", c);
                x.addProperty("isStranger", inv.getAsJsonObject("extra").get("isStranger").getAsBoolean());
                r.add("extra", x);
                return r;
            }
            case "POST /class/reapply": {
                JsonObject a = accounts.get(need(me));
                JsonArray st = a.getAsJsonObject("info").getAsJsonArray("students");
                if (st != null) for (JsonElement e : st)
                    if (req(b, "classId").equals(s(e.getAsJsonObject(), "classId"))) e.getAsJsonObject().addProperty("image", s(b, "image"));
                if (i(a, "type") == 1) a.addProperty("type", 0);
                JsonObject c = circles.get(req(b, "classId"));
                // waiting again, told as the approval and rejection are, so the app refreshes the class
                if (c != null && i(c, "type") == 2) review(c, 1, "已重新提交审核");
                return null;
            }
            case "POST /review/apply-for-create-group":
                b.addProperty("user", need(me));
                reviews.add(b);
                return null;
            case "POST /school-info/secondary-school":
                addName(middleSchools, req(b, "region"), req(b, "schoolName"));
                return null;
            case "GET /school-info/secondary-school": {
                JsonObject r = new JsonObject();
                r.add("schoolList", strArr(middleSchools.getOrDefault(q.getOrDefault("region", ""), new ArrayList<>())));
                return r;
            }
            case "POST /school-info/department":
                addName(departments, req(b, "schoolCode"), req(b, "department"));
                return null;
            case "GET /school-info/department": {
                JsonObject r = new JsonObject();
                r.add("departments", strArr(departments.getOrDefault(q.getOrDefault("schoolCode", ""), new ArrayList<>())));
                return r;
            }
            case "POST /alicloud/verify":
                // Always fails, because no real-name verification is done here.
                throw new Fail(1000, "no real-name verification service here", null);
            case "POST /alicloud/register-token": {
                need(me);
                JsonObject r = new JsonObject();
                // A random value that no verification service issued.
                r.addProperty("verifyToken", UUID.randomUUID().toString());
                return r;
            }
            case "POST /common/link-resolv": {
                JsonObject r = new JsonObject();
                String link = req(b, "link");
                r.addProperty("origin", link);
                r.addProperty("favicon", "");
                r.addProperty("title", link.replaceAll("^[a-zA-Z]+://", "").replaceAll("/.*$", ""));
                r.addProperty("content", link);
                return r;
            }
            case "POST /feedback":
                b.addProperty("user", me == null ? "" : me);
                feedback.add(b);
                return null;
            case "POST /complaint":
                b.addProperty("user", need(me));
                complaints.add(b);
                return null;
        }
        String[] seg = p.split("/");
        if (m.equals("PUT") && p.startsWith("/account-device-information/device/logout/") && seg.length == 5) {
            for (Map.Entry<String, String> e : new ArrayList<>(devices.entrySet()))
                if (e.getValue().equals(seg[4]) && (me == null || me.equals(e.getKey()))) {
                    devices.remove(e.getKey());
                    tokens.values().removeIf(e.getKey()::equals);
                }
            return null;
        }
        if (m.equals("PUT") && p.startsWith("/account-device-information/") && seg.length == 3) {
            if (!seg[2].equals(need(me))) throw new Fail(1100, "not your account", null);
            pushTokens.put(me, b);
            return null;
        }
        if (m.equals("PUT") && p.startsWith("/account-profile/") && seg.length == 3) {
            if (!seg[2].equals(need(me))) throw new Fail(1000, "not your profile", null);
            JsonObject info = info(me);
            if (s(b, "name") != null) info.addProperty("name", s(b, "name"));
            if (s(b, "profilePictureId") != null) info.addProperty("avatar", s(b, "profilePictureId"));
            if (s(b, "cover") != null) info.addProperty("cover", s(b, "cover"));
            return null;
        }
        if (m.equals("PUT") && p.startsWith("/friends/") && seg.length == 4) {
            if (!seg[2].equals(need(me))) throw new Fail(1000, "not your friend list", null);
            JsonObject r = rel(me, seg[3]);
            if (r == null) throw new Fail(1063, "not a friend", null);
            for (String k : new String[]{"hideHisVision", "hideMyVision"}) if (b.has(k)) r.add(k, b.get(k));
            return null;
        }
        if (m.equals("GET") && p.startsWith("/hole/search-by-id/") && seg.length == 4) {
            if (!interests.containsKey(seg[3])) throw new Fail(1000, "interest not found", null);
            return interests.get(seg[3]);
        }
        if (m.equals("GET") && p.startsWith("/group-chat/search-by-id/") && seg.length == 4) {
            JsonObject c = circles.get(seg[3]);
            if (c == null || i(c, "status") == -1) throw new Fail(1030, "这个群组已被解散", c);
            return c;
        }
        if (m.equals("PUT") && p.startsWith("/hole/update-by-id/") && seg.length == 4) {
            JsonObject o = interest(seg[3]);
            if (!s(o, "creator").equals(need(me))) throw new Fail(1000, "only the creator may edit", null);
            for (String k : new String[]{"name", "avatar"}) if (s(b, k) != null) o.addProperty(k, s(b, k));
            touch(o, now);
            return null;
        }
        if (m.equals("PUT") && p.startsWith("/group-chat/update-by-id/") && seg.length == 4) {
            JsonObject c = circle(seg[3]);
            if (!canManage(c, need(me))) throw new Fail(1000, "not a manager", null);
            if (b.has("managers") && !s(c, "creator").equals(me)) throw new Fail(1000, "only the creator sets managers", null);
            for (String k : new String[]{"name", "avatar", "joinType", "anonymous", "managers"})
                if (b.has(k) && !b.get(k).isJsonNull()) c.add(k, b.get(k));
            touch(c, now);
            return null;
        }
        if (m.equals("POST") && p.startsWith("/backup-transaction/") && seg.length == 3) {
            if (!seg[2].equals(need(me))) throw new Fail(1000, "not your backup", null);
            JsonObject old = backups.getOrDefault(me, new JsonObject());
            for (Map.Entry<String, JsonElement> e : b.entrySet()) old.add(e.getKey(), e.getValue());
            backups.put(me, old);
            return null;
        }
        throw new Fail(404, "no such endpoint: " + m + " " + p, null);
    }

    // ---- accounts and friends ----

    private JsonObject loginResult(String phone, String device) {
        tokens.values().removeIf(phone::equals);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        String old = devices.put(phone, device);
        if (old != null && !old.equals(device)) srv.ws.kick(phone, device);
        JsonObject r = new JsonObject(), a = accounts.get(phone).deepCopy();
        a.addProperty("token", token);
        r.addProperty("deviceId", device);
        r.addProperty("phone", phone);
        r.add("account", a);
        r.add("groupChatList", groupsOf(circles, phone));
        r.add("holeList", groupsOf(interests, phone));
        JsonArray fl = new JsonArray();
        if (friends.containsKey(phone)) for (JsonObject f : friends.get(phone).values()) fl.add(f.deepCopy());
        r.add("friendList", fl);
        JsonObject bk = backups.getOrDefault(phone, new JsonObject()).deepCopy();
        if (!bk.has("blackList")) bk.add("blackList", new JsonArray());
        r.add("backupTransaction", bk);
        return r;
    }

    private String need(String me) {
        if (me == null || !accounts.containsKey(me)) throw new Fail(1100, "账户已过期，请重新登录", null);
        return me;
    }

    private String account(String phone) {
        if (!accounts.containsKey(phone)) throw new Fail(1000, "no such user: " + phone, null);
        return phone;
    }

    private JsonObject info(String phone) { return accounts.get(phone).getAsJsonObject("info"); }

    private JsonObject rel(String owner, String other) {
        Map<String, JsonObject> m = owner == null ? null : friends.get(owner);
        return m == null ? null : m.get(other);
    }

    private boolean isFriend(String a, String b) {
        JsonObject r = rel(a, b);
        return r != null && i(r, "status") == 0;
    }

    private void befriend(String originator, String acceptor, long now) {
        link(originator, acceptor, 0, now);
        link(acceptor, originator, 1, now);
    }

    private void link(String owner, String other, int type, long now) {
        JsonObject r = rel(owner, other);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("friend", other);
            r.addProperty("remark", "");
            r.addProperty("note", "");
            r.addProperty("type", type);
            r.addProperty("createdTime", now);
            r.addProperty("hideHisVision", false);
            r.addProperty("hideMyVision", false);
            friends.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(other, r);
        }
        r.addProperty("status", 0);
    }

    private JsonObject friendModel(String me, String phone) {
        JsonObject f = new JsonObject(), a = accounts.get(phone), r = rel(me, phone);
        f.addProperty("user", phone);
        f.add("info", a == null ? new JsonObject() : a.get("info").deepCopy());
        f.addProperty("remark", r == null ? "" : s(r, "remark"));
        f.addProperty("createdTime", r == null ? (a == null ? 0 : a.get("createdTime").getAsLong()) : r.get("createdTime").getAsLong());
        f.addProperty("type", phone.equals(me) ? 3 : isFriend(me, phone) ? i(r, "type") : 2);
        f.addProperty("status", r == null ? 0 : i(r, "status"));
        return f;
    }

    private boolean canSeeVisions(String viewer, String author) {
        if (viewer.equals(author)) return true;
        JsonObject mine = rel(viewer, author), his = rel(author, viewer);
        JsonArray vis = accounts.containsKey(author) ? info(author).getAsJsonArray("visiable") : null;
        return isFriend(viewer, author) && !mine.get("hideHisVision").getAsBoolean() && (his == null || !his.get("hideMyVision").getAsBoolean())
                && vis != null && vis.contains(new JsonPrimitive(viewer));
    }

    private static boolean studiesAt(JsonObject info, Set<String> codes) {
        JsonArray st = info.getAsJsonArray("students");
        if (st != null) for (JsonElement e : st) if (codes.contains(s(e.getAsJsonObject(), "schoolCode"))) return true;
        return false;
    }

    private void addStudent(String phone, JsonObject c) {
        JsonObject info = info(phone), about = c.getAsJsonObject("about").deepCopy();
        JsonArray st = new JsonArray();
        if (info.has("students") && info.get("students").isJsonArray())
            for (JsonElement e : info.getAsJsonArray("students")) {
                String cid = s(e.getAsJsonObject(), "classId");
                if (cid != null && !cid.isEmpty() && !cid.equals(s(c, "_id"))) st.add(e);
            }
        st.add(about);
        info.add("students", st);
    }

    // ---- invites ----

    private JsonObject invite(int type, String from, String to, String target, boolean stranger) {
        JsonObject o = new JsonObject(), x = new JsonObject();
        o.addProperty("_id", oid());
        o.addProperty("originator", from);
        o.addProperty("acceptor", to);
        o.addProperty("status", 0);
        o.addProperty("type", type);
        x.addProperty("isStranger", stranger);
        if (target != null) {
            o.addProperty("targetId", target);
            x.addProperty("targetId", target);
        }
        o.add("extra", x);
        return o;
    }

    // ---- circles and interests ----

    private JsonObject group(JsonObject b, String me, long now) {
        JsonObject o = b.deepCopy();
        o.addProperty("_id", oid());
        o.addProperty("creator", me);
        LinkedHashSet<String> mem = new LinkedHashSet<>(strings(b, "members"));
        mem.remove(me);
        o.add("members", strArr(mem));
        if (!o.has("managers")) o.add("managers", new JsonArray());
        if (!o.has("avatar")) o.addProperty("avatar", "");
        o.addProperty("status", 1);
        o.addProperty("createdTime", now);
        o.addProperty("updateTime", now);
        return o;
    }

    private JsonObject circle(String id) {
        JsonObject c = circles.get(id);
        if (c == null || i(c, "status") == -1) throw new Fail(1030, "这个群组已被解散", c);
        return c;
    }

    private JsonObject interest(String id) {
        JsonObject o = interests.get(id);
        if (o == null || i(o, "status") == -1) throw new Fail(1000, "interest not found", o);
        return o;
    }

    private static boolean inGroup(JsonObject g, String phone) {
        return s(g, "creator").equals(phone) || g.getAsJsonArray("members").contains(new JsonPrimitive(phone));
    }

    private static boolean canManage(JsonObject c, String phone) {
        return s(c, "creator").equals(phone) || (c.has("managers") && c.getAsJsonArray("managers").contains(new JsonPrimitive(phone)));
    }

    private JsonArray groupsOf(Map<String, JsonObject> all, String phone) {
        JsonArray r = new JsonArray();
        for (JsonObject g : all.values()) if (i(g, "status") != -1 && inGroup(g, phone)) r.add(g);
        return r;
    }

    private void addMembers(JsonObject g, List<String> add, long now) {
        JsonArray mem = g.getAsJsonArray("members");
        LinkedHashSet<String> set = new LinkedHashSet<>(strings(g, "members"));
        for (String u : add) if (accounts.containsKey(u) && !u.equals(s(g, "creator"))) set.add(u);
        if (set.size() + 1 > 1000) throw new Fail(1033, "群组的成员或邀请数量达到上限", null);
        // a hole's member gets an entry made from their inner world (name, avatar) on create or join, and is told
        if (g.has("membersInfo")) for (String u : add) if (accounts.containsKey(u) && !g.getAsJsonObject("membersInfo").has(u)) {
            JsonObject e = new JsonObject(), in = info(u);
            e.add("name", in.has("innerName") ? in.get("innerName") : new JsonPrimitive(""));
            e.add("avatar", in.has("innerAvatar") ? in.get("innerAvatar") : new JsonPrimitive(""));
            e.addProperty("updateTime", String.valueOf(now));
            g.getAsJsonObject("membersInfo").add(u, e);
            remote(u, 3, s(g, "_id"), null); // UPDATE_INTEREST, not shown: their app fetches the hole with its entries
        }
        for (String u : set) if (!mem.contains(new JsonPrimitive(u))) {
            mem.add(u);
            if (g.has("about") && i(g, "type") == 3) {
                addStudent(u, g);
                accounts.get(u).addProperty("type", 2);
            }
        }
        touch(g, now);
    }

    private void removeMembers(JsonObject g, List<String> users, long now) {
        for (String u : users) {
            g.getAsJsonArray("members").remove(new JsonPrimitive(u));
            if (g.has("managers")) g.getAsJsonArray("managers").remove(new JsonPrimitive(u));
        }
        touch(g, now);
    }

    private void quit(JsonObject g, String me, List<String> users, long now) {
        boolean self = users.size() == 1 && users.get(0).equals(me);
        if (!self && !canManage(g, me)) throw new Fail(1000, "not allowed", null);
        if (users.contains(s(g, "creator"))) {
            if (!s(g, "creator").equals(me)) throw new Fail(1000, "the creator cannot be removed", null);
            g.addProperty("status", -1);
        }
        removeMembers(g, users, now);
    }

    private static void touch(JsonObject g, long now) { g.addProperty("updateTime", now); }

    // ---- moments and visions ----

    private JsonObject publish(Map<String, JsonObject> store, String me, JsonObject b, long now) {
        JsonObject o = b.deepCopy();
        String id = oid();
        o.addProperty("_id", id);
        o.addProperty("user", me);
        o.addProperty("createdTime", now);
        o.addProperty("_s_review_status", 2);
        o.remove("info");
        o.remove("locals");
        o.add("comments", new JsonArray());
        o.add("likeList", new JsonArray());
        store.put(id, o);
        return created(id, now);
    }

    private JsonObject post(Map<String, JsonObject> store, int missing, String id) {
        JsonObject o = store.get(id);
        if (o == null) throw new Fail(missing, missing == 1031 ? "没有找到这条群组动态" : "没有找到这条内容", null);
        return o;
    }

    private JsonElement unpublish(Map<String, JsonObject> store, int missing, String me, String id) {
        if (!s(post(store, missing, id), "user").equals(me)) throw new Fail(1000, "not your post", null);
        store.remove(id);
        return null;
    }

    private JsonObject comment(JsonObject post, String me, JsonObject b, long now) {
        JsonObject c = b.has("comment") ? b.getAsJsonObject("comment") : new JsonObject();
        String id = oid();
        c.addProperty("_id", id);
        c.addProperty("targetId", s(post, "_id"));
        c.addProperty("user", me);
        c.addProperty("createdTime", now);
        post.getAsJsonArray("comments").add(c);
        return created(id, now);
    }

    private JsonElement uncomment(JsonObject post, String me, String cid) {
        JsonArray cs = post.getAsJsonArray("comments");
        for (int k = 0; k < cs.size(); k++) {
            JsonObject c = cs.get(k).getAsJsonObject();
            if (!cid.equals(s(c, "_id"))) continue;
            if (!me.equals(s(c, "user")) && !me.equals(s(post, "user"))) throw new Fail(1000, "not your comment", null);
            cs.remove(k);
            return null;
        }
        throw new Fail(1000, "comment not found", null);
    }

    private JsonObject like(JsonObject post, String me, int mode, long now) {
        JsonArray likes = post.getAsJsonArray("likeList"), kept = new JsonArray();
        for (JsonElement e : likes) if (!me.equals(s(e.getAsJsonObject(), "user"))) kept.add(e);
        if (mode == 1) {
            JsonObject l = new JsonObject();
            l.addProperty("user", me);
            l.addProperty("createdTime", now);
            l.addProperty("mode", 1);
            kept.add(l);
        }
        post.add("likeList", kept);
        return created(s(post, "_id"), now);
    }

    private JsonObject out(JsonObject post) {
        JsonObject o = post.deepCopy();
        if (accounts.containsKey(s(o, "user"))) o.add("info", info(s(o, "user")).deepCopy());
        return o;
    }

    private JsonArray out(JsonArray posts) {
        JsonArray r = new JsonArray();
        for (JsonElement e : posts) r.add(out(e.getAsJsonObject()));
        return r;
    }

    private JsonArray authors(String me, JsonArray posts) {
        LinkedHashSet<String> users = new LinkedHashSet<>();
        for (JsonElement e : posts) {
            users.add(s(e.getAsJsonObject(), "user"));
            for (JsonElement c : e.getAsJsonObject().getAsJsonArray("comments")) users.add(s(c.getAsJsonObject(), "user"));
        }
        JsonArray r = new JsonArray();
        for (String u : users) if (accounts.containsKey(u)) r.add(friendModel(me, u));
        return r;
    }

    // newest first; mode 1 = newer than timestamp, mode 0 = older than timestamp (0 = no bound)
    private static JsonArray page(List<JsonObject> items, Map<String, String> q) {
        JsonObject b = new JsonObject();
        for (String k : new String[]{"timestamp", "mode", "limit"}) if (q.containsKey(k)) b.addProperty(k, Long.parseLong(q.get(k)));
        return page(items, b);
    }

    private static JsonArray page(List<JsonObject> items, JsonObject b) {
        long ts = b.has("timestamp") ? b.get("timestamp").getAsLong() : 0;
        int mode = b.has("mode") ? b.get("mode").getAsInt() : 1, limit = b.has("limit") ? b.get("limit").getAsInt() : 20;
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : items) {
            long t = o.get("createdTime").getAsLong();
            if (mode == 1 ? t > ts : ts == 0 || t < ts) r.add(o);
        }
        r.sort(Comparator.comparingLong((JsonObject o) -> -o.get("createdTime").getAsLong()));
        return arr(r.subList(0, limit > 0 ? Math.min(limit, r.size()) : r.size()));
    }

    // ---- WebSocket side (called by WsServer) ----

    synchronized boolean deviceOk(String phone, String device) {
        return phone != null && accounts.containsKey(phone) && device != null && device.equals(devices.get(phone));
    }

    synchronized void presence(String phone, boolean on) { online.put(phone, on); }

    synchronized boolean isOnline(String phone) { return Boolean.TRUE.equals(online.get(phone)); }

    synchronized List<String> inbox(String receiver, List<String> read) {
        LinkedHashMap<String, String> box = inbox.computeIfAbsent(receiver, k -> new LinkedHashMap<>());
        for (String id : read) box.remove(id);
        return new ArrayList<>(box.values());
    }

    // stores content in each receiver's inbox once per content id; returns the receivers that got it now
    synchronized List<String> deliver(Collection<String> receivers, String contentId, String content) {
        List<String> r = new ArrayList<>();
        for (String to : receivers) {
            if (!delivered.computeIfAbsent(to, k -> new HashSet<>()).add(contentId)) continue;
            inbox.computeIfAbsent(to, k -> new LinkedHashMap<>()).put(contentId, content);
            r.add(to);
        }
        return r;
    }

    // the operator's approval of a class (by id) or an account (by phone), told to the app as intent 13
    synchronized JsonElement approve(String target) {
        JsonObject c = target == null ? null : circles.get(target);
        if (c != null && c.has("about")) {
            c.addProperty("type", 3);
            touch(c, clock());
            List<String> people = strings(c, "members");
            people.add(0, s(c, "creator"));
            for (String u : people) if (accounts.containsKey(u)) {
                accounts.get(u).addProperty("type", 2);
                if (!u.equals(s(c, "creator"))) addStudent(u, c);
                remote(u, 1, target, "你的班级“" + s(c, "name") + "”已通过审核");
            }
            return c;
        }
        if (target == null || !accounts.containsKey(target)) throw new Fail(1000, "no class or account " + target, null);
        JsonObject a = accounts.get(target);
        a.addProperty("type", 2);
        String cls = null;
        JsonArray st = a.getAsJsonObject("info").getAsJsonArray("students");
        if (st != null) for (JsonElement e : st) if (s(e.getAsJsonObject(), "classId") != null) cls = s(e.getAsJsonObject(), "classId");
        remote(target, cls == null ? 2 : 1, cls, "你的账号已通过审核");
        return a;
    }

    // the operator's rejection of a class (by id): type 2, told to its people as intent 13 like the approval
    synchronized JsonElement reject(String target) {
        JsonObject c = target == null ? null : circles.get(target);
        if (c == null || !c.has("about")) throw new Fail(1000, "no class " + target, null);
        review(c, 2, "未通过审核");
        return c;
    }

    // sets a class's review state and tells its creator and members (intent 13, action 1)
    private void review(JsonObject c, int type, String verdict) {
        c.addProperty("type", type);
        touch(c, clock());
        List<String> people = strings(c, "members");
        people.add(0, s(c, "creator"));
        for (String u : people) if (accounts.containsKey(u)) remote(u, 1, s(c, "_id"), "你的班级“" + s(c, "name") + "”" + verdict);
    }

    private void remote(String phone, int action, String target, String text) {
        long now = clock();
        JsonObject pkg = new JsonObject(), content = new JsonObject();
        String id = UUID.randomUUID().toString();
        pkg.addProperty("id", id);
        pkg.addProperty("action", action);
        if (target != null) pkg.addProperty("target", target);
        pkg.addProperty("createdTime", now);
        pkg.addProperty("pushTitle", "审核通知");
        pkg.addProperty("pushContent", text);
        pkg.addProperty("display", text != null);
        content.addProperty("id", id);
        content.addProperty("intent", 13);
        content.add("package", pkg);
        content.addProperty("pushType", 1);
        content.addProperty("pushID", id);
        content.addProperty("pushDevice", "android");
        content.addProperty("pushAppID", "turnover");
        content.addProperty("chatType", 7);
        content.addProperty("pushTitle", "审核通知");
        String json = GSON.toJson(content);
        if (!deliver(listOf(phone), id, json).isEmpty()) srv.ws.push(phone, json);
    }

    // ---- JSON helpers ----

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String req(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null) throw new Fail(1000, "missing " + k, null);
        return v;
    }

    private static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static List<String> strings(JsonObject o, String k) {
        List<String> r = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) r.add(x.getAsString());
        return r;
    }

    private static List<String> listOf(String s) {
        List<String> r = new ArrayList<>();
        r.add(s);
        return r;
    }

    private static JsonArray strArr(Collection<String> list) {
        JsonArray r = new JsonArray();
        for (String s : list) r.add(s);
        return r;
    }

    private static JsonArray arr(List<JsonObject> list) {
        JsonArray r = new JsonArray();
        for (JsonObject o : list) r.add(o);
        return r;
    }

    private static void addName(Map<String, List<String>> m, String key, String name) {
        List<String> l = m.computeIfAbsent(key, k -> new ArrayList<>());
        if (!l.contains(name)) l.add(name);
    }

    private static JsonObject created(String id, long now) {
        JsonObject r = new JsonObject();
        r.addProperty("_id", id);
        r.addProperty("createdTime", now);
        return r;
    }
}
