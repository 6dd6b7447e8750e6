package com.syvavex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Chaves da YouTube Data API v3 embutidas no jar, para a busca de músicas no
 * player do YouTube funcionar sem o jogador precisar configurar nada.
 *
 * As chaves ficam ofuscadas em base64 sobre um XOR fixo, o que evita que apareçam
 * grepáveis no .jar. ISTO NÃO É SEGURANÇA: qualquer um consegue extrair as chaves,
 * basta decompilar a classe.
 *
 * Para colocar suas chaves: calcule XOR(chave, XOR_KEY), codifique o resultado em
 * base64 e cole em KEY_*. Cada chave pode ser dividida em até três partes.
 */
final class EmbeddedKeys {
    private EmbeddedKeys() {}

    /** Bytes da chave XOR. */
    private static final int[] XOR_KEY = {};

    // ---- Substitua cada KEY_X pela versão ofuscada da sua chave ---------------
    private static final String KEY_1_0 = "";
    private static final String KEY_1_1 = "";
    private static final String KEY_1_2 = "";

    private static final String KEY_2_0 = "";
    private static final String KEY_2_1 = "";
    private static final String KEY_2_2 = "";

    private static final String KEY_3_0 = "";
    private static final String KEY_3_1 = "";
    private static final String KEY_3_2 = "";
    // ---------------------------------------------------------------------------

    private static String dec(String... chunks) {
        // concatena bytes decodificados e aplica o XOR
        int tot = 0;
        byte[][] arr = new byte[chunks.length][];
        for (int i = 0; i < chunks.length; i++) {
            arr[i] = java.util.Base64.getDecoder().decode(chunks[i]);
            tot += arr[i].length;
        }
        byte[] all = new byte[tot];
        int off = 0;
        for (byte[] a : arr) { System.arraycopy(a, 0, all, off, a.length); off += a.length; }
        byte[] out = new byte[all.length];
        for (int i = 0; i < all.length; i++) out[i] = (byte) ((all[i] & 0xFF) ^ XOR_KEY[i % XOR_KEY.length]);
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Retorna as três chaves embutidas (strings vazias se não configuradas). */
    static List<String> get() {
        List<String> keys = new ArrayList<>(3);
        keys.add(dec(KEY_1_0, KEY_1_1, KEY_1_2));
        keys.add(dec(KEY_2_0, KEY_2_1, KEY_2_2));
        keys.add(dec(KEY_3_0, KEY_3_1, KEY_3_2));
        return keys;
    }
}
