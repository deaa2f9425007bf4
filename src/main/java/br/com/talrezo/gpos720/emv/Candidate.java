package br.com.talrezo.gpos720.emv;

import java.util.Arrays;

/**
 * AID verificado e em condições de selecionar.
 */
final class Candidate extends AidEntry {
    /** Label de 17 bytes: ref seguido de até 16 bytes do nome, completado com espaços. */
    final byte[] label;
    /** Indicador de confirmação, loaded from 87 (bit 8) */
    final boolean confirmed;
    /** Prioridade de seleção do kernel, loaded from 87 (bits 1-4) */
    final int priority;
    /** Cópia do nome da aplicação recebido (9F12 ou 50). */
    final byte[] selectData;
    
    Candidate(AidEntry entry, boolean confirmed, int priority, byte[] select) {
        super(entry);
        this.confirmed = confirmed;
        this.priority = priority;
        // The name is copied, so later changes to the array passed in do not reach this candidate.
        selectData = new byte[select.length];
        System.arraycopy(select, 0, selectData, 0, select.length);

        // primeiro byte corresponde ao REF
        label = new byte[17];
        // Names shorter than 16 bytes are filled with spaces; longer ones are cut to 16.
        Arrays.fill(label, (byte) ' ');
        label[0] = (byte) ref;
        System.arraycopy(select, 0, label, 1, Math.min(16, select.length));
    }

    final String shortAid() {
        // Needs an AID of at least 10 hex characters, else substring throws.
        return aid.substring(0, 10);
    }

}
