/*
 * Tests how SaidaComandoGetInfoEx turns a reply's list of objects into a typed payload chosen by
 * the TipoInfo requested. General info comes back as the very object given. EMV table versions
 * become a VersaoTabelasEMV string list. Each key-map type gives a MapaDeChaves whose entries keep
 * list order. With an OK return code the caller's list is drained; with a null code it is left
 * intact and there is no payload. An element of the wrong type fails with ClassCastException while
 * the output is being built.
 */
package br.com.talrezo.bibliotecapinpad.saidas;

import static br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx.TipoInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx.TipoInfo;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoGetInfoEx.InformacaoChave;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoGetInfoEx.MapaDeChaves;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoGetInfoEx.VersaoTabelasEMV;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaidaComandoGetInfoExTest {

    /**
     * The seven key-map info types; every one must yield a MapaDeChaves.
     */
    private static final TipoInfo[] KEYMAPS = {INFO_KEYMAP_MKDES_PIN, INFO_KEYMAP_MKDES_DATA, INFO_KEYMAP_MK3DES_PIN,
            INFO_KEYMAP_MK3DES_DATA, INFO_KEYMAP_DUKPTDES_PIN, INFO_KEYMAP_DUKPT3DES_PIN, INFO_KEYMAP_DUKPT3DES_DATA};

    @Test
    public void generalInfoIsTheGivenObject() {
        SaidaComandoGetInfo info = new SaidaComandoGetInfo();
        SaidaComandoGetInfoEx out = new SaidaComandoGetInfoEx(INFO_GERAL, list(info), CodigosRetorno.OK);
        // assertSame proves no copy is made of the general info object.
        assertSame(info, out.obtemInformacoes(SaidaComandoGetInfo.class));
    }

    @Test
    public void tableVersionsAreCopiedAndCallerListEmptied() {
        List<Object> infos = list("0000000001", "0000000002");
        SaidaComandoGetInfoEx out = new SaidaComandoGetInfoEx(INFO_VERSAO_TABELAS_EMV, infos, CodigosRetorno.OK);
        assertEquals(Arrays.asList("0000000001", "0000000002"),
                out.obtemInformacoes(VersaoTabelasEMV.class).obtemVersaoTabelasEMV());
        // Building the output removes the elements from the caller's list, so the list cannot be
        // reused afterwards.
        assertTrue(infos.isEmpty());
    }

    @Test
    public void eachKeyMapTypeGivesEntriesInOrder() {
        for (TipoInfo type : KEYMAPS) {
            InformacaoChave first = new InformacaoChave();
            InformacaoChave second = new InformacaoChave();
            List<Object> infos = list(first, second);
            SaidaComandoGetInfoEx out = new SaidaComandoGetInfoEx(type, infos, CodigosRetorno.OK);
            // Same instances in the same order, checked once for each type in KEYMAPS.
            List<InformacaoChave> entries = out.obtemInformacoes(MapaDeChaves.class).obtemListaMapaChaves();
            assertEquals(type.name(), 2, entries.size());
            assertSame(first, entries.get(0));
            assertSame(second, entries.get(1));
            assertTrue(infos.isEmpty());
        }
    }

    @Test
    public void notOkGivesNoPayload() {
        List<Object> infos = list("0000000001");
        SaidaComandoGetInfoEx out = new SaidaComandoGetInfoEx(INFO_VERSAO_TABELAS_EMV, infos, null);
        assertNull(out.obtemInformacoes(VersaoTabelasEMV.class));
        // A null return code leaves the caller's single element in place.
        assertEquals(1, infos.size());
    }

    @Test
    public void wrongElementIsClassCast() {
        for (TipoInfo type : new TipoInfo[]{INFO_GERAL, INFO_VERSAO_TABELAS_EMV, INFO_KEYMAP_MKDES_PIN}) {
            try {
                // An Integer where a typed element is expected must fail during construction, not
                // later in obtemInformacoes.
                new SaidaComandoGetInfoEx(type, list(42), CodigosRetorno.OK);
                fail(type.name());
            } catch (ClassCastException expected) {
                // each type casts its elements
            }
        }
    }

    private static List<Object> list(Object... items) {
        // This is a mutable copy, because the constructor empties the list and a bare
        // Arrays.asList list is fixed-size.
        return new ArrayList<>(Arrays.asList(items));
    }
}
