/*
 * Stand-in for the tutorial documents' hosts (DocumentFactory.ROOT_URL, the detail screen's content
 * host), the privacy page's host and the second program's tutorial host: the document list in pages,
 * each document's content page, the privacy and user agreement pages and the tutorial page. Tests add
 * documents with add(...).
 */
package com.syvolin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DocumentEndpoints {
    public static final class Doc {
        public int id;
        public String author, title, thumb, createTime, description, keyword, category, content;
    }

    public static final List<Doc> documents = new ArrayList<>();

    public static synchronized Doc add(String title, String author, String content) {
        Doc doc = new Doc();
        doc.id = documents.size() + 1;
        doc.title = title;
        doc.author = author;
        doc.content = content;
        doc.thumb = "/uploads/thumb" + doc.id + ".png";
        doc.createTime = String.valueOf(1700000000L + doc.id * 86400L);
        doc.description = title;
        doc.keyword = "";
        doc.category = "tutorial";
        documents.add(doc);
        return doc;
    }

    static void register(final ApiServer s) {
        System.setProperty("docs.host", s.url());
        System.setProperty("appdocs.host", s.url());
        System.setProperty("privacy.host", s.url());
        System.setProperty("kuaiqu.tech.host", s.url());
        s.on("/index.php/v1/document_factory/get_document_category", r -> {
            int rows = Math.max(1, Integer.parseInt(r.param("list_rows", "10")));
            int page = Math.max(1, Integer.parseInt(r.param("page", "1")));
            JSONArray data = new JSONArray();
            synchronized (DocumentEndpoints.class) {
                for (int i = (page - 1) * rows; i < Math.min(documents.size(), page * rows); i++) {
                    Doc d = documents.get(i);
                    data.put(new JSONObject().put("id", d.id).put("author", d.author).put("title", d.title)
                            .put("thumb", d.thumb).put("create_time", d.createTime).put("update_time", d.createTime)
                            .put("description", d.description).put("keyword", d.keyword).put("category_name", d.category));
                }
            }
            return new JSONObject().put("return_code", 1).put("total", documents.size()).put("per_page", rows)
                    .put("current_page", page).put("data", data);
        });
        s.on("/index.php/v1/document_factory/get_document_content", r -> {
            r.contentType = "text/html; charset=utf-8";
            int id = Integer.parseInt(r.param("id", "0"));
            synchronized (DocumentEndpoints.class) {
                String body = id > 0 && id <= documents.size()
                        ? "<h1>" + documents.get(id - 1).title + "</h1>" + documents.get(id - 1).content
                        : "<p>no such document</p>";
                return ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            }
        });
        s.on("/xiaodaomuyu_secret.html", r -> page(r, "Privacy", "How the app uses the data it keeps."));
        s.on("/xiaodaomuyu_protocol.html", r -> page(r, "User agreement", "The terms of using the app."));
        s.on("/tech-article", r -> page(r, "Tutorial", "How to crop and doodle, remove an object and find an image."));
    }

    private static byte[] page(ApiServer.Request r, String title, String text) throws Exception {
        r.contentType = "text/html; charset=utf-8";
        return ("<html><body><h1>" + title + "</h1><p>" + text + "</p></body></html>").getBytes("UTF-8");
    }
}
