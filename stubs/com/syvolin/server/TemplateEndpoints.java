/*
 * Stand-in for the store's part of the API server and for its file hosts: the goods class tree
 * (templates under class 8, stickers under class 14), the template and sticker lists, the image
 * host (CoverImageManager.COVER_URL, system property syvolin.image.host) and the template file host
 * (TemplateManager.SYW_TEMPLATE_URL, system property syvolin.template.host), both served under
 * "/app/". Tests add classes, templates and stickers with addClass, addTemplate and addSticker;
 * down = true makes these endpoints fail (HTTP 500), as an unreachable host would.
 */
package com.syvolin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TemplateEndpoints {
    public static final class GoodsClassRow {
        public int id, parentId;
        public String name;
    }

    public static final class Item {
        public int id, classId, score;
        public String name, groupIdRules = "", previewUrl, realUrl;
    }

    public static final List<GoodsClassRow> classes = new ArrayList<>();
    public static final List<Item> templates = new ArrayList<>();
    public static final List<Item> sticks = new ArrayList<>();
    /** Files of the image and template hosts, by path under "/app/". */
    public static final Map<String, byte[]> files = new HashMap<>();
    public static volatile boolean down;

    public static synchronized GoodsClassRow addClass(int id, int parentId, String name) {
        GoodsClassRow row = new GoodsClassRow();
        row.id = id;
        row.parentId = parentId;
        row.name = name;
        classes.add(row);
        return row;
    }

    /** A template whose preview image and plain JSON file (the json2view format) the hosts serve. */
    public static synchronized Item addTemplate(int classId, String name, byte[] preview, String json) {
        Item item = item(templates, classId, name);
        item.previewUrl = "template/preview/" + item.id + ".png";
        item.realUrl = "template/file/" + item.id + ".json";
        serve(item.previewUrl, preview);
        serve(item.realUrl, json.getBytes(StandardCharsets.UTF_8));
        return item;
    }

    /** A sticker; its thumbnail and image are the same picture. */
    public static synchronized Item addSticker(int classId, String name, byte[] png) {
        Item item = item(sticks, classId, name);
        item.previewUrl = "stick/thumb/" + item.id + ".png";
        item.realUrl = "stick/img/" + item.id + ".png";
        serve(item.previewUrl, png);
        serve(item.realUrl, png);
        return item;
    }

    public static synchronized void clear() {
        classes.clear();
        templates.clear();
        sticks.clear();
        files.clear();
        down = false;
    }

    private static Item item(List<Item> list, int classId, String name) {
        Item item = new Item();
        item.id = list.size() + 1;
        item.classId = classId;
        item.name = name;
        list.add(item);
        return item;
    }

    static void register(final ApiServer s) {
        System.setProperty("syvolin.image.host", s.url());
        System.setProperty("syvolin.template.host", s.url());
        s.api("goods_class_factory/get_all_stick_class", r -> {
            int tag = Integer.parseInt(r.param("class_tag", "0"));
            JSONArray data = new JSONArray();
            synchronized (TemplateEndpoints.class) {
                check();
                for (GoodsClassRow c : classes) {
                    if (c.id != tag && descendsFrom(c, tag)) {
                        data.put(new JSONObject().put("id", c.id).put("parent_id", c.parentId).put("name", c.name)
                                .put("path", path(c)).put("description", c.name)
                                .put("number", count(templates, c.id) + count(sticks, c.id)));
                    }
                }
            }
            return reply(data);
        });
        s.api("goods_static_template_factory/get_common_all_static_template_before",
                r -> before(templates, Integer.parseInt(r.param("count", "0")), true));
        s.api("goods_static_template_factory/get_static_template_from_class_id",
                r -> ofClass(templates, Integer.parseInt(r.param("class_id", "0")), true));
        s.api("goods_stick_factory/get_common_all_stick_before",
                r -> before(sticks, Integer.parseInt(r.param("count", "0")), false));
        s.api("goods_stick_factory/get_stick_from_class_id",
                r -> ofClass(sticks, Integer.parseInt(r.param("class_id", "0")), false));
        server = s;
    }

    private static ApiServer server;

    /** Serves the file at "/app/" + path on the image and template hosts. */
    private static void serve(final String path, byte[] file) {
        files.put(path, file);
        server.on("/app/" + path, r -> {
            synchronized (TemplateEndpoints.class) {
                check();
                byte[] bytes = files.get(path);
                if (bytes == null) throw new java.io.FileNotFoundException(r.path);
                r.contentType = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                return bytes;
            }
        });
    }

    private static void check() throws java.io.IOException {
        if (down) throw new java.io.IOException("host down");
    }

    private static GoodsClassRow find(int id) {
        for (GoodsClassRow c : classes) {
            if (c.id == id) return c;
        }
        return null;
    }

    private static boolean descendsFrom(GoodsClassRow c, int ancestor) {
        for (GoodsClassRow p = c; p != null; p = find(p.parentId)) {
            if (p.id == ancestor) return true;
            if (p.parentId == p.id) break;
        }
        return false;
    }

    private static String path(GoodsClassRow c) {
        StringBuilder path = new StringBuilder(",");
        for (GoodsClassRow p = c; p != null; p = find(p.parentId)) {
            path.insert(1, p.id + ",");
            if (p.parentId == p.id) break;
        }
        return path.toString();
    }

    private static int count(List<Item> list, int classId) {
        int n = 0;
        for (Item item : list) {
            if (item.classId == classId) n++;
        }
        return n;
    }

    /** The first count items of every class. */
    private static synchronized JSONObject before(List<Item> list, int count, boolean template) throws Exception {
        check();
        Map<Integer, Integer> taken = new HashMap<>();
        JSONArray data = new JSONArray();
        for (Item item : list) {
            int n = taken.getOrDefault(item.classId, 0);
            if (n < count) {
                taken.put(item.classId, n + 1);
                data.put(row(item, template));
            }
        }
        return reply(data);
    }

    private static synchronized JSONObject ofClass(List<Item> list, int classId, boolean template) throws Exception {
        check();
        JSONArray data = new JSONArray();
        for (Item item : list) {
            if (item.classId == classId) data.put(row(item, template));
        }
        return reply(data);
    }

    private static JSONObject row(Item item, boolean template) throws Exception {
        JSONObject row = new JSONObject().put("id", item.id).put("class_id", item.classId).put("score", item.score)
                .put("name", item.name).put("group_id_rules", item.groupIdRules)
                .put("class_path", path(find(item.classId)));
        if (template) {
            return row.put("preview_url", item.previewUrl).put("real_url", item.realUrl)
                    .put("size", files.get(item.realUrl).length);
        }
        return row.put("thumbnail_url", item.previewUrl).put("img_url", item.realUrl);
    }

    /** return_code 1 with the rows, or 0 with an empty list. */
    private static JSONObject reply(JSONArray data) throws Exception {
        return new JSONObject().put("return_code", data.length() > 0 ? 1 : 0).put("data", data);
    }
}
