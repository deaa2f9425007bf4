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
    /** Referência dos dados da entrada, informada por defData, 0 por padrão. */
    final int refData;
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
        refData = entry.refData;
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
    AidEntry(int ref, String aid, int refData) {
        this(ref, aid, false, refData);
    }

    private AidEntry(int ref, String aid, boolean exactMatch, int refData) {
        this.ref = ref;
        this.aid = aid;
        this.exactMatch = exactMatch;
        this.refData = refData;
        // Every new entry starts with flags 0x30, version "01" and an empty TLV store.
        this.flags = (byte) 0x30;
        this.kernelVersion = "01";
        this.tlvStore = new TlvStore();
    }

}
