// Stand-in for the app's backend servers (not served here): image uploads — POST /image/upload keeps the
// bytes of the multipart part "image" and answers {id, link, source}; GET /uploads/{id} serves them back.
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Uploads {
    private final BoardServer server;
    private final List<Http.Part> files = new ArrayList<>();

    Uploads(BoardServer server) {
        this.server = server;
    }

    void register(Http.Router r) {
        r.add("POST", "/image/upload", req -> {
            server.accounts.requireUser(req);
            Http.Part image = null;
            for (Http.Part p : req.parts()) {
                if ("image".equals(p.name)) {
                    image = p;
                }
            }
            if (image == null || image.data.length == 0) {
                throw Http.fail(400, "the part \"image\" is missing or empty");
            }
            return Http.Res.json(keep(image));
        });
        r.add("GET", "/uploads/{id}", req -> {
            int id;
            try {
                id = Integer.parseInt(req.param("id"));
            } catch (NumberFormatException e) {
                throw Http.fail(404, "no such upload");
            }
            if (id < 1 || id > files.size()) {
                throw Http.fail(404, "no such upload");
            }
            Http.Part p = files.get(id - 1);
            String type = p.contentType == null ? "application/octet-stream" : p.contentType;
            return new Http.Res(200, type, p.data);
        });
    }

    /** Keeps a file and returns {id, link, source}; link and source both point at this server. */
    JsonObject keep(Http.Part part) {
        files.add(part);
        int id = files.size();
        String link = server.getUrl() + "uploads/" + id;
        return Json.object("id", id, "link", link, "source", link);
    }
}
