// Stand-in for the app's backend servers (not served here): image uploads — POST /image/upload keeps the
// bytes of the multipart part "image" and answers {id, link, source}; GET /uploads/{id} serves them back.
// It stands in for the image host too: GET /images/... serves the placeholder pictures (one solid colour each)
// that the seeds name, from the images folder beside them.
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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
        r.add("GET", "/images/{name}", req -> seedImage(req.param("name")));
        r.add("GET", "/images/{folder}/{name}", req -> seedImage(req.param("folder") + "/" + req.param("name")));
    }

    private static Http.Res seedImage(String path) {
        try (InputStream in = Uploads.class.getResourceAsStream("images/" + path)) {
            if (in == null) {
                throw Http.fail(404, "no such image");
            }
            return new Http.Res(200, "image/png", Http.readAll(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps a file and returns {id, link, source}; link and source both point at this server. */
    JsonObject keep(Http.Part part) {
        files.add(part);
        int id = files.size();
        String link = server.getUrl() + "uploads/" + id;
        return Json.object("id", id, "link", link, "source", link);
    }
}
