package br.com.talrezo.gpos720.emv;

/**
 * Item da listagem de AIDs definidos pela aplicação.
 */
class AidEntry {

    /** Índice interno desta entrada, recebido de defApp. */
    final int ref;
    /** AID em hexadecimal. */
    final String aid;
    /** Indicador de correspondência total (true) ou parcial (false). */
    final boolean exactMatch;
    /** Prioridade associada à entrada, 0 por padrão. */
    final int priorityValue;
    /** Flags, valor inicial 0x30. */
    byte flags;
    /** Versão, valor inicial "01". */
    String kernelVersion;
    /** Armazena TLVs específicas por AID. */
    final TlvStore tlvStore;

    /**
     * Construtor que reutiliza as informações existentes.
     * @param entry Objeto Aid.
     */
    AidEntry(AidEntry entry) {
        // Shares the same tlvStore, so stores made through a copy reach the original entry.
        ref = entry.ref;
        aid = entry.aid;
        exactMatch = entry.exactMatch;
        priorityValue = entry.priorityValue;
        flags = entry.flags;
        kernelVersion = entry.kernelVersion;
        tlvStore = entry.tlvStore;
    }

    /**
     * Construtor de registro de AID.
     */
    AidEntry(int ref, String aid, boolean exactMatch) {
        this(ref, aid, exactMatch, 0);
    }

    /**
     * This form always uses partial matching.
     */
    AidEntry(int ref, String aid, int priorityValue) {
        this(ref, aid, false, priorityValue);
    }

    private AidEntry(int ref, String aid, boolean exactMatch, int priorityValue) {
        this.ref = ref;
        this.aid = aid;
        this.exactMatch = exactMatch;
        this.priorityValue = priorityValue;
        // Every new entry starts with flags 0x30, version "01" and an empty TLV store.
        this.flags = (byte) 0x30;
        this.kernelVersion = "01";
        this.tlvStore = new TlvStore();
    }

}
