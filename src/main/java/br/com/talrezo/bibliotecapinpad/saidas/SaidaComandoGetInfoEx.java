package br.com.talrezo.bibliotecapinpad.saidas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx.TipoInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Esta classe encapsula os dados obtidos a partir do retorno de uma operação de obtenção de
 * informações. As respostas retornadas dependem do tipo de informação sendo requisitada através do parâmetro
 * {@link TipoInfo} verifique os itens abaixo para verificar mais informações dos
 * possíveis tipos de dados retornados por esta operação.
 * <ul>
 *     <li>({@link TipoInfo#INFO_GERAL}): Retorna dados acerca da especificação, versionamento e informações do produto</li>
 *     <li>{@link TipoInfo#INFO_VERSAO_TABELAS_EMV}: Retorna versões disponíveis para como conjunto de regras
 *     de uso comum na inicialização das                                transações financeiras EMV que utilizem tabelas de bandeiras.</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_MKDES_PIN}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de PIN DES Master Key</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_MKDES_DATA}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de DADOS DES Master Key</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_MK3DES_PIN}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de PIN 3DES Master Key</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_MK3DES_DATA}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de DADOS 3DES Master Key</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_DUKPTDES_PIN}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de PIN DUKPT DES</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_DUKPT3DES_PIN}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de PIN DUKPT 3DES</li>
 *     <li>{@link TipoInfo#INFO_KEYMAP_DUKPT3DES_DATA}: Retorna dados acerca de todas as chaves existentes na
 *     plataforma de segurança utilizada para o uso de DADOS DUKPT 3DES</li>
 * </ul>
 */


public class SaidaComandoGetInfoEx {

    private TipoInfo tipo;
    private CodigosRetorno resultado;
    private SaidaComandoGetInfo info;
    private VersaoTabelasEMV versaoTabelas;
    private MapaDeChaves mapaChaves;
    private Class classeInfo;

    public SaidaComandoGetInfoEx(TipoInfo tipoInfo, List<Object> infos
            , CodigosRetorno codigosRetorno) {

        this.tipo = tipoInfo;
        this.resultado = codigosRetorno;

        // Only an OK result fills a payload; for any other code the payload fields and classeInfo
        // stay null, so obtemInformacoes returns null.
        if(codigosRetorno == CodigosRetorno.OK) {

            // Throws NullPointerException if tipoInfo is null and the result is OK, because a
            // switch on a null enum reference fails.
            switch (tipoInfo) {

                case INFO_GERAL:

                    // Only the first element is used; an empty list throws
                    // IndexOutOfBoundsException and an element of another class throws
                    // ClassCastException.
                    this.info = (SaidaComandoGetInfo) infos.get(0);
                    classeInfo = SaidaComandoGetInfo.class;

                    break;

                case INFO_VERSAO_TABELAS_EMV:


                    // The version strings are copied into a new list, so VersaoTabelasEMV does not
                    // hold the caller's list.
                    List<String> versoes = new ArrayList<>();

                    for(Iterator i = infos.iterator(); i.hasNext();) {
                        versoes.add((String) i.next());
                        // Each element is removed after it is copied, so the caller's list is
                        // empty afterwards; the list passed in must support remove() or this
                        // throws UnsupportedOperationException.
                        i.remove();
                    }

                    versaoTabelas = new VersaoTabelasEMV(versoes);
                    classeInfo = VersaoTabelasEMV.class;
                    break;

                // All seven key map types share one shape, a MapaDeChaves built from the
                // InformacaoChave entries in the order they were received.
                case INFO_KEYMAP_MKDES_PIN:
                case INFO_KEYMAP_MK3DES_PIN:
                case INFO_KEYMAP_MKDES_DATA:
                case INFO_KEYMAP_MK3DES_DATA:
                case INFO_KEYMAP_DUKPTDES_PIN:
                case INFO_KEYMAP_DUKPT3DES_PIN:
                case INFO_KEYMAP_DUKPT3DES_DATA:

                    List<InformacaoChave> informacaoChaves = new ArrayList<>();

                    for(Iterator i = infos.iterator(); i.hasNext();) {
                        // Class.cast lets null elements through but throws ClassCastException for
                        // any element that is not an InformacaoChave.
                        informacaoChaves.add(InformacaoChave.class.cast(i.next()));
                        // The caller's list is emptied here as well, so the same list cannot be
                        // read again after this object is built.
                        i.remove();
                    }

                    mapaChaves = new MapaDeChaves(informacaoChaves);

                    classeInfo = MapaDeChaves.class;

                    break;

                // Reached only for a TipoInfo constant not listed above, and only when the result
                // is OK.
                default :
                    throw new IllegalArgumentException("Tipo invalido de informação requisitada!");
            }
        }
    }

    /**
     * Obtém o tipo de dado informado, afim de se obter detalhes acerca desta chamada
     * o desenvolvedor deve invocar o método {@link #obtemInformacoes(Class)} através
     * do tipo de dados desejado
     * @return Retorna {@link TipoInfo} com um valor válido baseado no tipo de informação
     * previamente requisitada.
     */

    @NonNull
    public TipoInfo obtemTipoInformacao() {
        return tipo;
    }

    /**
     * Informa o resultado da operação em questão.
     *
     * @return Retorna um dos possíveis {@link CodigosRetorno} a partir do resultado da operação.
     */

    @NonNull
    public CodigosRetorno obtemResultadoOperacao() {
        return resultado;
    }

    /**
     * Obtém os dados específicos acerca das chamada conforme o tipo de dados informado através do
     * método {@link #obtemTipoInformacao()}
     * @param tipoInformacao Classe do tipo de informação esperada, a forma do parâmetro esperado deve ser
     * conforme o padrão abaixo.
     * <pre>
     *
     *     SaidaComandoGetInfoEx saida = ...;
     *
     *     switch(saida.obtemTipoInformacao()) {
     *         case INFO_GERAL:
     *             SaidaComandoGetInfo informacao = saida.obtemInformacoes(SaidaComandoGetInfo.class);
     *             break;
     *         case INFO_VERSAO_TABELAS_EMV:
     *             VersaoTabelasEMV emv = saida.obtemInformacoes(VersaoTabelasEMV.class);
     *             break;
     *         case INFO_KEYMAP_MKDES_PIN:
     *         case INFO_KEYMAP_MK3DES_PIN:
     *         case INFO_KEYMAP_MKDES_DATA:
     *         case INFO_KEYMAP_MK3DES_DATA:
     *         case INFO_KEYMAP_DUKPTDES_PIN:
     *         case INFO_KEYMAP_DUKPT3DES_PIN:
     *         case INFO_KEYMAP_DUKPT3DES_DATA:
     *             MapaDeChaves mapa = saida.obtemInformacoes(MapaDeChaves.class);
     *             break;
     *     }
     * </pre>

     * @param <T> Tipos de dados esperados de acordo com o {@link TipoInfo} informado
     * @return Representa o objeto contendo as informações requisitadas através desta operação
     * o retorno não será válido caso {@link #obtemResultadoOperacao()} não seja
     * {@link CodigosRetorno#OK}
     * todos os campos do objeto podem ser nulos quando os mesmos não forem informados pelo
     * dispositivo ou a requisição anterior não retorna informação
     */

    @Nullable
    public <T> T obtemInformacoes(Class<T> tipoInformacao) {
        
        Object retorno = null;

        // Sem informação registrada quando a operação não retornou OK
        if (classeInfo == null) {
            return null;
        }
        
        // The payload is chosen from tipo, not from the class the caller asked for.
        switch (tipo) {

            case INFO_GERAL:
                // classeInfo always matches the field picked for the same tipo, so this cast
                // cannot fail.
                retorno = classeInfo.cast(info);
                break;
            case INFO_VERSAO_TABELAS_EMV:
                retorno = classeInfo.cast(versaoTabelas);
                break;
            case INFO_KEYMAP_MKDES_PIN:
            case INFO_KEYMAP_MK3DES_PIN:
            case INFO_KEYMAP_MKDES_DATA:
            case INFO_KEYMAP_MK3DES_DATA:
            case INFO_KEYMAP_DUKPTDES_PIN:
            case INFO_KEYMAP_DUKPT3DES_PIN:
            case INFO_KEYMAP_DUKPT3DES_DATA:
                retorno = classeInfo.cast(mapaChaves);
                break;
            default:
                throw new IllegalStateException("Tipo de informação imposs\u00ef\u00bf\u00bdvel de ser requisitado");
        }

        return (T) retorno;
    }
    
    /**
     * One entry per key slot reported by the device. The fields are set through the informa
     * methods, so status stays null until informaStatusChave is called.
     */
    public static class InformacaoChave {

        public enum StatusChave {CHAVE_AUSENTE, CHAVE_PRESENTE, POSICAO_NAO_SUPORTADA}

        private StatusChave status;
        private byte[] ksn;

        /**
         * Obtém o {@link StatusChave} da chave identificadora da posição em questão
         * @return Retorna um dos possíveis {@link StatusChave} às quais os códigos representam
         * diretamente o status da chave baseada na sua identificação.
         */

        @NonNull
        public InformacaoChave.StatusChave obtemStatusChave() {
            return status;
        }

        /**
         * Obtém o {@code KSN} do respectivo slot da chave identificada
         * @return Sequência opaca representando o {@code KSN}
         */

        @Nullable
        public byte[] obtemKSN() {
            return ksn;
        }

        public void informaStatusChave(StatusChave status) {
            this.status = status;
        }

        /**
         * The array reference is stored as given, so later changes the caller makes to it show
         * through obtemKSN.
         */
        public void informaKSN(byte[] KSN) {
            this.ksn = KSN;
        }
    }

    /**
     * Holds the list it receives by reference, and obtemListaMapaChaves returns that same list.
     */
    public static class MapaDeChaves {
        private List<InformacaoChave> lista;

        public MapaDeChaves(List<InformacaoChave> listaMapaChaves) {
            this.lista = listaMapaChaves;
        }

        /**
         * Cada item na lista conterá a informação de sua respectiva entrada para que o desenvolvedor
         * se possibilite realiza quaisquer decisões baseadas no modo de operação da chamada da operação
         * de criptografia.
         * @return Lista de {@link InformacaoChave} contendo dados acerca da entrada da chave
         * respectiva
         */

        public List<InformacaoChave> obtemListaMapaChaves() {
            return lista;
        }
    }

    /**
     * Holds the list of EMV table versions by reference, in the order they were received.
     */
    public static class VersaoTabelasEMV {

        private List<String> versoes;

        public VersaoTabelasEMV(List<String> versaoTabelasEMV) {
            this.versoes = versaoTabelasEMV;
        }

        public List<String> obtemVersaoTabelasEMV() {
            return versoes;
        }
    }
}
