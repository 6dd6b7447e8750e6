/*
 * Loads the radio station list from the bundled radios.json resource once and caches it for later
 * calls. The stream is rewound unless it begins with a UTF-8 byte order mark, then parsed with
 * Gson, and each entry of the "stations" array becomes a RadioStation through the getStr and
 * getInt helpers. A read or parse failure caches whatever was collected, possibly nothing.
 */
package com.syvavex.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioData {
    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex");
    private static List<RadioStation> cachedStations = null;

    public static List<RadioStation> loadStations() {
        if (cachedStations != null) return cachedStations;
        List<RadioStation> result = new ArrayList<>();
        try {
            InputStream is = RadioData.class.getResourceAsStream("/assets/syvavex/radios.json");
            if (is == null) {
                LOGGER.error("[SyvaVex] radios.json nao encontrado nos recursos!");
                // This early return skips the caching step, so a later call looks for the resource
                // again.
                return result;
            }
            // BOM-safe read
            BufferedInputStream bis = new BufferedInputStream(is);
            // Marking three bytes lets reset rewind over the probe when the stream does not start
            // with a BOM.
            bis.mark(3);
            byte[] bom = new byte[3];
            int r = bis.read(bom, 0, 3);
            // The probe is consumed only when all three bytes match EF BB BF; a short read or any
            // other bytes rewinds to the start.
            if (r < 3 || bom[0] != (byte)0xEF || bom[1] != (byte)0xBB || bom[2] != (byte)0xBF) {
                bis.reset();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray stations = root.getAsJsonArray("stations");
            LOGGER.info("[SyvaVex] Carregando {} estacoes...", stations.size());
            for (JsonElement el : stations) {
                // A malformed entry throws inside this inner try and is dropped silently, so the
                // other stations still load.
                try {
                    JsonObject obj = el.getAsJsonObject();
                    String url = getStr(obj, "url_resolved");
                    // An empty url_resolved falls back to url, and an entry with neither is
                    // skipped.
                    if (url.isEmpty()) url = getStr(obj, "url");
                    if (url.isEmpty()) continue;
                    result.add(new RadioStation(
                        getStr(obj, "stationuuid"),
                        getStr(obj, "name"),
                        url,
                        getStr(obj, "country"),
                        getStr(obj, "countrycode"),
                        getStr(obj, "language"),
                        getStr(obj, "tags"),
                        getStr(obj, "codec"),
                        getInt(obj, "bitrate"),
                        getInt(obj, "votes")
                    ));
                } catch (Exception e) {}
            }
            reader.close();
            LOGGER.info("[SyvaVex] {} estacoes carregadas!", result.size());
        } catch (Exception e) {
            LOGGER.error("[SyvaVex] Erro ao carregar radios.json: {}", e.getMessage());
        }
        // A partial or empty result after an exception is cached too, so later calls return it
        // without reading again.
        cachedStations = result;
        return result;
    }

    private static String getStr(JsonObject o, String k) {
        // A missing, JSON null or unreadable value becomes an empty string; other values are
        // trimmed.
        try { JsonElement e = o.get(k); return (e != null && !e.isJsonNull()) ? e.getAsString().trim() : ""; }
        catch (Exception ex) { return ""; }
    }
    private static int getInt(JsonObject o, String k) {
        // A missing, null or non-numeric value gives 0, so a "bitrate" of "abc" yields 0.
        try { JsonElement e = o.get(k); return (e != null && !e.isJsonNull()) ? e.getAsInt() : 0; }
        catch (Exception ex) { return 0; }
    }
}
