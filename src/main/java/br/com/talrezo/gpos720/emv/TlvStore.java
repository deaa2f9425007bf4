package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IndentLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Estrutura que armazena informações TLV obtidas (ou definidas) no processo.
 */
class TlvStore {

    private final IndentLogger log = new IndentLogger(TlvStore.class.getSimpleName());

    /**
     * Dicionário de TLVs, registra a tag no formato código + valor em HEX.
     */
    final Map<Integer, String> entries = new HashMap<>();

    /**
     * Insere um elemento.
     * @param tag Código.
     * @param value Valor, melhor se registrado em HEX. Nulo ou vazio é ignorado.
     */
    final void put(int tag, String value) {
        // Null or empty values never replace an existing entry.
        if (value == null || value.isEmpty()) return;
        entries.put(tag, value);
    }

    /**
     * Formata/insere um elemento.
     * @param tag Código.
     * @param bytes Bytes que serão convertidos em string hexadecimal
     *              para inserção.
     */
    final void putBytes(int tag, byte[] bytes) {
        if (bytes == null) return;
        put(tag, HexUtil.bytesToHex(bytes));
    }

    /**
     * Recupera um valor definido anteriormente.
     * @param tag Código.
     * @return Valor, caso o código não exista retorna string vazia.
     */
    final String get(int tag) {
        if (!entries.containsKey(tag)) {
            log.debug("tag %X ausente", tag);
            // Returns an empty string instead of null, so callers cannot tell a missing tag from
            // an empty one by value alone.
            return "";
        }
        return entries.get(tag);
    }

    /**
     * Verifica se o código já foi inicializado.
     * @param tag Código.
     * @return true: existe, false: não existe.
     */
    final boolean contains(int tag) {
        return entries.containsKey(tag);
    }

    /**
     * Gera uma String no formato T:L:V da tag 9F1D.
     *
     * @return String formatada, se a tag não estiver registrada retorna uma string vazia.
     */
    final String buildTlv() {
        if (!contains(0x9F1D)) {
            log.debug("tag %X ausente", 0x9F1D);
            return "";
        }

        String t = String.format("%X", 0x9F1D);
        String v = get(0x9F1D);
        // Length is half the hex characters, for example 16 characters give "08"; values over 255
        // bytes would need more than two digits.
        String l = String.format("%02X", v.length() / 2);
        return t + l + v;
    }

    /**
     * Limpa todos os elementos.
     */
    final void clear() {
        entries.clear();
    }
    
}
